/*
 * Application subclass that exposes itself through a static instance and wraps one private
 * SharedPreferences file named by prefName. Every getter and saver goes through getPrefObject,
 * which opens that file on first use and caches it in preferences. The PREF_ constants name keys
 * that MainActivity writes after fetching its remote configuration, so server properties prefixed
 * "prf_" become the values read back here, such as the wait intervals and the ad switch. decrypt
 * turns an int array into a string and serves both the built-in config address and an encoded data
 * address.
 */
package com.eldavex.mycham;

import android.app.Application;
import android.content.SharedPreferences;

import com.eldavex.mycham.data.Lg;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class ApplicationMag extends Application {



    /**
     * The instance is also recorded here, so getInstance already returns it before onCreate runs.
     */
    public ApplicationMag() {
        mInstance = this;
    }

    public static final String FAV = "FAV";
    public static String PREF_CONFIG_URL = "prf_config";
    public static String PREF_LAST_FETCH_CONFIG = "prf_last_fetch_config";
    public static String PREF_CONFIG_STR = "prf_config_actions";
    public static String PREF_WAIT_CONFIG = "prf_wait_config";
    public static String PREF_LOGO_DIR = "prf_logo_dir";
    public static String PREF_DATA_URL = "prf_data";
    public static String PREF_WAIT_DATA = "prf_wait_data";
    public static String PREF_LAST_FETCH_DATA = "prf_last_data_config";
    public static String PREF_startapp_return = "prf_startapp_return";
    public static String PREF_admob_stop = "prf_admob_stop";
    public static String PREF_adfb_stop = "prf_adfb_stop";
    public static String PREF_USE_MX = "prf_MX";
    public static String pref_allow_use_mx = "prf_allow_use_mx";
    public static String PREF_COUNTRY_OPEN = "prf_cntry_1";
    public static String PREF_COUNTRY_CLOSE = "prf_cntry_2";

    public static synchronized ApplicationMag getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Lg.ifr("Application created");
        mInstance = this;
    }

    private static ApplicationMag mInstance;
    public String prefName = "mycham";
    public SharedPreferences preferences;

    /**
     * The first element is a key, and each later element at index i becomes one character:
     * subtract 2; for i up to 12 add the key and divide by i+1, otherwise subtract the key and
     * divide by i-3; finally subtract i. All division is integer division. For example, with key
     * 10 an element 40 at index 1 gives (40-2+10)/2-1 = 23. A one-element array yields an empty
     * string, and an empty array throws on ints[0].
     */
    public static String decrypt(int ints[]) {
        String word = "";
        int key = ints[0];
        int c;
        for (int i = 1; i < ints.length; i++) {
            c = ints[i];
            c -= 2;
            if (i <= 12) {
                c += key;
                c /= i + 1;
            } else {
                c -= key;
                c /= i - 3;
            }
            c -= i;
            word += (char) c;
        }

        return word;
    }

    /**
     * Opened lazily and reused, so every accessor below shares one instance.
     */
    public SharedPreferences getPrefObject() {
        if (preferences == null) {
            preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        }
        return preferences;
    }

    public String getConfigUrl() {

        preferences = getPrefObject();
        String configUrl = preferences.getString(PREF_CONFIG_URL, "");
        // A stored value is used only if it starts with "http". Otherwise, including when nothing
        // is stored, the built-in encoded address is decoded instead.
        if (configUrl == null || configUrl.isEmpty() || !configUrl.startsWith("http")) {
            int ints[] = new int[]{101, 111, 255, 377, 481, 621, 349, 333, 396, 1181, 1320, 1461, 655, 1233, 1511, 1615, 1767, 1713, 2038, 2327, 1225, 2263, 2630, 2743, 1594, 3183, 1782, 1951, 2103, 3847, 4099, 4107, 4424, 4213, 4846, 4807, 3007, 4965, 3428, 5107, 3359, 6221, 3574, 5783, 6458, 6613, 6467, 6791, 6898, 4473, 7905, 8311, 8335, 5903, 7957, 8579, 6304, 5827};
            configUrl = decrypt(ints);
        }

        return configUrl;
    }

    public String getDataUrl() {

        preferences = getPrefObject();
        String value = preferences.getString(PREF_DATA_URL, "");
        if (value == null || value.isEmpty()) {

        }

        return value;
    }

    /**
     * Both waits default to 6000. MainActivity compares the config wait against elapsed seconds,
     * and a numeric prf_wait_config from the server is stored as a Long by its savePreferences.
     */
    public Long getWaitConfig() {
        preferences = getPrefObject();
        return preferences.getLong(PREF_WAIT_CONFIG, 6000L);
    }

    public Long getWaitData() {
        preferences = getPrefObject();
        return preferences.getLong(PREF_WAIT_DATA, 6000L);
    }

    public String getPref(String name) {
        return getPref(name, "");
    }
    public String getPref(String name, String def) {
        preferences = getPrefObject();
        return preferences.getString(name, def);
    }


    public Long getLong(String name, Long def) {
        preferences = getPrefObject();
        return preferences.getLong(name, def);
    }

    public boolean getBool(String name) {
        return getBool(name, false);
    }

    public boolean getBool(String name, boolean def) {
        preferences = getPrefObject();
        return preferences.getBoolean(name, def);
    }

    public Set<String> getPrefFav() {
        preferences = getPrefObject();
        return preferences.getStringSet(FAV, new HashSet<String>());
    }

    /**
     * commit writes synchronously, while both savePref variants use apply.
     */
    public void savePrefFav(Set<String> ids) {
        preferences = getPrefObject();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(FAV, ids);
        editor.commit();
    }




    /**
     * All entries share one editor and a single apply, so they are written together.
     */
    public void savePref(Hashtable<String, Object> hashtable) {
        preferences = getPrefObject();
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> keys = hashtable.keySet();
        for (String key : keys) {
            addPref(editor, key, hashtable.get(key));
        }
        editor.apply();
    }

    public void savePref(String key, Object value) {
        preferences = getPrefObject();
        SharedPreferences.Editor editor = preferences.edit();
        addPref(editor, key, value);
        editor.apply();
    }

    /**
     * Boolean, Long and Integer keep their types. Anything else, a Double for example, is stored
     * through toString, so value must not be null.
     */
    public void addPref(SharedPreferences.Editor editor, String key, Object value) {

        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, value.toString());
        }


    }


}
