/*
 * Shows a home screen whose buttons come from a remote properties file, and sets up a banner and
 * the ad SDKs. On a fresh start onCreate creates a Volley queue, and getConfig either reuses the
 * cached config text or fetches it with callServer once the wait has passed or no cache exists.
 * When parseActions succeeds in building the buttons, and only then, savePreferences stores the
 * prf_ settings, the chosen data URL, the raw text and the fetch time. actionsProp is kept in the
 * saved instance state, so recreation rebuilds the buttons without a new fetch. Taps route through
 * OnClick to onActionSelected, which opens an activity or an external viewer.
 */
package com.eldavex.mycham;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.eldavex.mycham.data.Lg;
import com.eldavex.mycham.util.Util;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    RequestQueue queue = null;
    BottomNavigationView navigation;

    /**
     * Set by the first back press and cleared by a delayed runnable 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;

    private AdView mAdView;
    protected void loadGBanner() {
        try {

            mAdView = findViewById(R.id.adView);
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            AdRequest request = requestBuilder.build();
            mAdView.loadAd(request);
        } catch (Exception e) {
        }
    }

    private OnClick clickListener = new OnClick();

    Properties actionsProp = null;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Properties extends Hashtable, so it is Serializable and the parsed config survives
        // recreation.
        savedInstanceState.putSerializable("ActionProp", actionsProp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState != null) {
            actionsProp = (Properties) savedInstanceState.getSerializable("ActionProp");
        }

        loadGBanner();

        showProgress(true, R.string.loading_data_message, true);
        // The queue is created only in this branch, which is the only route to callServer through
        // openHome.
        if (actionsProp == null)
        {
            queue = Volley.newRequestQueue(this);
            openHome();
        }
        else {
            parseActions(actionsProp);
        }


        // prf_admob_stop comes from the server config and is stored as a Boolean when its text is
        // "true" or "false". It is passed as StartApp's third init argument, and when true AdMob
        // is not initialised.
        boolean stopAds = ApplicationMag.getInstance().getBool(ApplicationMag.PREF_admob_stop, false);
        StartAppSDK.init(this, Consts.adStartApp_ID, stopAds);
        if (!stopAds) {
            StartAppAd.disableSplash();

            MobileAds.initialize(this, Consts.adMob_appId);
        }
    }


    public void openHome() {
        getConfig();
    }

    /**
     * The tag holds the action string set in parseActions. Exceptions from a non-String tag or a
     * failed launch are swallowed.
     */
    protected class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                String url = (String) view.getTag();
                onActionSelected(url, null);
            } catch (Exception ignored) {
            }
        }
    }

    public void onActionSelected(String action, Object params) {
        Lg.ifr("executing action %s", action);

        Intent intent = null;
        switch (action) {
            case "activity:setting":
                intent = new Intent(this, SettingsActivity.class);
                break;
            case "activity:TvFragment":
                intent = new Intent(this, TVsActivity.class);
                break;
            default: {
                // "hext" starts with neither "http" nor "ext", so it falls through to the next
                // check rather than opening WebActivity.
                if (action.startsWith("http") || action.startsWith("ext")) {
                    intent = new Intent(this, WebActivity.class);
                    intent.putExtra("URL", action);
                } else if (action.startsWith("hext")) {
                    // "hext" is four characters, so substring(4) keeps the rest, which is opened
                    // with ACTION_VIEW. intent is then cleared so the launch below does not repeat
                    // it.
                    action = action.substring(4);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));

                    startActivityForResult(intent, 1);
                    intent = null;
                }
            }
        }
        // Unmatched actions leave intent null, so nothing is started.
        if (intent != null)
            startActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        // A second press inside the 2000 ms window finishes the activity normally.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    private void getConfig() {
        ApplicationMag app = ApplicationMag.getInstance();

        String strUrl = app.getConfigUrl();
        Long lastFetch = app.getLong(ApplicationMag.PREF_LAST_FETCH_CONFIG, 0L);
        // Seconds, the same unit savePreferences stores under PREF_LAST_FETCH_CONFIG.
        Long now = System.currentTimeMillis() / 1000;

        Long elapsed = now - lastFetch;
        String prevRes = app.getPref(ApplicationMag.PREF_CONFIG_STR,"");
        Long waitConfig = app.getWaitConfig();
        Lg.ifr("saved local data waitConfig[%s] [%s]", waitConfig, prevRes);
        // With lastFetch 1000, now 7001 and the default wait 6000, elapsed is 6001 and the server
        // is called. At 7000 the cached text is parsed instead. An empty cache always forces a
        // fetch.
        if (elapsed > waitConfig || Util.emptyStr(prevRes)) {


            callServer(strUrl);
        } else {
            try {
                Properties prop = new Properties();
                prop.load(new StringReader(prevRes));
                Boolean res = parseActions(prop);
                Lg.ifr("Parse result [%s]", res);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    private void callServer(final String strUrl) {

        Lg.ifr("Call server [%s]", strUrl);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, strUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Lg.ifr("server sent %s", response);

                try {
                    // The characters are re-read as ISO-8859-1 bytes and decoded as UTF-8, which
                    // recovers UTF-8 text that was decoded with a Latin-1 default. On failure the
                    // original string is kept.
                    String utf8 = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                    Lg.ifr("String conversion %s ", utf8);
                    response = utf8;
                } catch (Exception ex) {
                    Lg.ifr("Error conversion %s", ex);
                }
                try {
                    Properties prop = new Properties();
                    Lg.ifr("Response Read %s", response);
                    prop.load(new StringReader(response));
                    // Settings are saved only when the buttons were built. Any exception while
                    // loading or saving is discarded, the fetch time stays old, and the next
                    // getConfig calls the server again.
                    Boolean res = parseActions(prop);
                    if (res)
                        savePreferences(response, prop);
                } catch (Exception e) {

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Keeps the overlay visible with the connection error message and a determinate
                // bar.
                showProgress(true, R.string.msg_error_connection, false);
                Lg.ifr("Server error %s", error);
            }
        });

        // Only logs the request's headers after queueing; the result does not affect the request.
        queue.add(stringRequest);
        Map<String, String> h = null;
        try {
            h = stringRequest.getHeaders();
            for (String k : h.keySet()) {
                Lg.ifr("Header Key %s = %s", k, h.get(k));
            }
        } catch (Exception e) {
            Lg.ifr("Header error %s", e);
        }


    }

    /**
     * Keeps only prf_ keys and converts their text to typed values. It chooses a data file by the
     * device's locale country, builds the data URL, and stores everything in one batch through
     * ApplicationMag.savePref.
     */
    private void savePreferences(String response, Properties prop) {
        Hashtable<String, Object> values = new Hashtable<String, Object>();

        Long now = System.currentTimeMillis() / 1000;

        for (String key : prop.stringPropertyNames()) {
            String val = prop.getProperty(key);
            Object oVal = val;
            if (key.startsWith("prf_")) {
                try {
                    val = val.trim();
                    oVal = val;
                } catch (Exception e) {
                    oVal = val;
                }


                // " TRUE " trims and becomes Boolean.TRUE, "3600" becomes the Long 3600, and "abc"
                // stays the trimmed string.
                if (val.equalsIgnoreCase("true")) {
                    oVal = Boolean.TRUE;
                } else if (val.equalsIgnoreCase("false")) {
                    oVal = Boolean.FALSE;
                } else {

                    try {
                        oVal = Long.parseLong(val);
                    } catch (Exception ex) {

                    }


                }
                values.put(key, oVal);
            }
        }


        // prf_key1 is required. If it is missing, toString throws outside the try below, the
        // exception reaches callServer's catch, and nothing is saved.
        Object oKey = values.get("prf_key1");
        String dataName = "data_wah";
        String key = oKey.toString()+"/"+dataName+".json";
        try {
            String country = this.getResources().getConfiguration().locale.getCountry();
            String openCountries = values.get(ApplicationMag.PREF_COUNTRY_OPEN).toString();
            String closeCountries = values.get(ApplicationMag.PREF_COUNTRY_CLOSE).toString();

            Lg.ifr("Local country code %s", country);
            Lg.ifr("Open country %s", openCountries);
            Lg.ifr("Close country %s", closeCountries);
            if (null != country) {
                // The lists are matched as substrings: a country "FR" matches an open list "FR,BE"
                // and selects prf_key/data_all.json. The open list is checked first, so a country
                // in both lists gets data_all. A missing list throws into the catch and leaves the
                // prf_key1/data_wah.json default.
                if (openCountries.contains(country)) {
                    // ALL
                    dataName = "data_all";
                    key = values.get("prf_key").toString();
                    key = key+"/"+dataName+".json";
                }
                else if (closeCountries.contains(country)) {
                    // TEEN
                    dataName = "data_teen";
                    key = values.get("prf_key2").toString();
                    key = key+"/"+dataName+".json";
                }
            }
        } catch (Exception ex) {
            Lg.ifr("Error %s", ex);
        }

        // prf_data is either a plain URL or a comma separated list of encoded ints
        String url = values.get(ApplicationMag.PREF_DATA_URL).toString();
        // The list is decoded with the same decrypt as the config address. A non-numeric element
        // throws NumberFormatException out of this method, so nothing is saved.
        if (!url.startsWith("http")) {
            String strArray[] = url.split(",");
            int intArray[] = new int[strArray.length];
            for(int i = 0; i < strArray.length; i++) {
                intArray[i] = Integer.parseInt(strArray[i]);
            }
            url =  ApplicationMag.decrypt(intArray);
        }

        // The key, for example K/data_all.json, is appended directly to the base, then ?dl=1, so
        // the base must already end with the separator the key needs.
        String dataUrl = url+key+"?dl=1";
        Lg.ifr("URL: %s", dataUrl);

        // This replaces the raw prf_data value, so the stored entry is the full address that
        // ApplicationMag.getDataUrl returns.
        values.put(ApplicationMag.PREF_DATA_URL, dataUrl);
        values.put(ApplicationMag.PREF_CONFIG_STR, response);
        values.put(ApplicationMag.PREF_LAST_FETCH_CONFIG, now);

        ApplicationMag.getInstance().savePref(values);


    }

    /**
     * Stores prop as actionsProp before parsing and returns true only if every action produced a
     * button. A missing or non-numeric actions.size throws and shows the toast.
     */
    private boolean parseActions(Properties prop) {
        boolean added = false;
        try {
            this.actionsProp = prop;
            String sNum = prop.getProperty("actions.size");
            Integer iNum = Integer.parseInt(sNum);
            ViewGroup ly = findViewById(R.id.ly_btns_ids);
            // Indices are 1-based: actions.size=3 reads action1 through action3. A missing label
            // shows as "null", and a missing url leaves a null tag.
            for (int i = 1; i <= iNum; i++) {
                String label = prop.getProperty(String.format("action%s.label", i));
                String url = prop.getProperty(String.format("action%s.url", i));
                String icon = prop.getProperty(String.format("action%s.icon", i));

                Button btn = new Button(this);
                // The Context-free setTextAppearance exists only from API 23, so older devices use
                // the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    btn.setTextAppearance(R.style.TextAppearance_AppCompat_Headline);

                } else {

                    btn.setTextAppearance(this, R.style.TextAppearance_AppCompat_Headline);

                }

                btn.setText("     " + label+"   ");

                btn.setTag(url);
                // The icon is drawn at the button's right edge. Unrecognised names fall back to
                // ic_act_def through getIconId.
                if (icon != null && !icon.isEmpty()) {

                    btn.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(getIconId(icon.trim())), null);
                }

                btn.setOnClickListener(clickListener);
                ly.addView(btn);

                Lg.ifr("adding [%s]button [%s] url[%s] icon[%s]", i, label, url, icon);
            }
            // The progress overlay is hidden only after all buttons are added, so a failure leaves
            // it visible.
            showProgress(false, 0,false);
            added = true;

        } catch (Exception e) {

            e.printStackTrace();
            Toast.makeText(this, "Error loading configuration, ", Toast.LENGTH_LONG).show();
        }
        return added;
    }

    private void showProgress(boolean visible, int label, boolean indeterminate) {
        ViewGroup ly = findViewById(R.id.ly_progress);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        if (visible) {
            ly.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(indeterminate);
        } else {
            progressBar.setIndeterminate(indeterminate);
            ly.setVisibility(View.GONE);
        }
        // A label of 0 leaves the current message unchanged, as parseActions uses when it hides
        // the overlay.
        if (label != 0) {
            TextView txt = findViewById(R.id.txt_msg);
            txt.setText(label);
        }

    }

    /**
     * Maps the config's icon names to drawables, so the server can name only these six, with
     * everything else getting the default icon.
     */
    private Integer getIconId(String icon) {
        switch (icon) {
            case "ic_act_broad":
                return R.drawable.ic_act_broad;
            case "ic_act_mail":
                return R.drawable.ic_act_mail;
            case "ic_act_share":
                return R.drawable.ic_act_share;
            case "ic_act_settings":
                return R.drawable.ic_act_settings;
            case "ic_act_policy":
                return R.drawable.ic_act_policy;
            case "ic_act_tvs":
                return R.drawable.ic_act_tvs;
            default:
                return R.drawable.ic_act_def;
        }
    }
}
