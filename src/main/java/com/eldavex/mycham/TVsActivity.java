/*
 * Shows a grid or list of TV channels and opens the chosen one for playback, with a country filter
 * and a favourites view. onCreate restores favourite mode, the favourite ids and the stored
 * spinner position, then onViewCreated picks between a serialized cache file and a JSON request to
 * the server. Both paths end in updateUI, which wires the adapter, the country spinner and the
 * favourite button. A channel click runs through OpenTVAction, sometimes a background ParseTask
 * that resolves the real link, and then playTv, which starts another activity. When that activity
 * returns RESULT_OK, showAd picks an ad from the play count, and openingTV blocks a second open
 * until a result or a link error arrives.
 */
package com.eldavex.mycham;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.eldavex.mycham.data.Category;
import com.eldavex.mycham.data.Country;
import com.eldavex.mycham.data.DownloadLogoSrv;
import com.eldavex.mycham.data.Lang;
import com.eldavex.mycham.data.Lg;
import com.eldavex.mycham.data.TVData;
import com.eldavex.mycham.data.TVInfo;
import com.eldavex.mycham.util.NetworkUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity itself is the country spinner's listener, registered in updateUI.
 */
public class TVsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * parseLocal picks one of these three agents from the field's type letter: "a" for the Android
     * one, "i" for the iPhone one, and anything else for the Windows one.
     */
    public static final String AGENT_WIN =
            "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.143 Safari/537.36";
    public static final String AGENT_IPHONE =
            "Mozilla/5.0 (iPhone; CPU iPhone OS 8_0 like Mac OS X) AppleWebKit/600.1.3 (KHTML, like Gecko) Version/8.0 Mobile/12A4345d Safari/600.1.4";
    public static final String AGENT_ANDROID =
            "Mozilla/5.0 (Linux; Android 4.3; Nexus 7 Build/JSS15Q) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2307.2 Safari/537.36";
    /**
     * verifyMXPackage checks this package first, so when both packages are installed the first
     * pair of constants wins.
     */
    private static final String MX_VP_PRO = "com.mxtech.videoplayer.pro";
    private static final String MX_VP_FREE = "com.mxtech.videoplayer.ad";
    private static final String MX_VP_PRO_CLASS = "com.mxtech.videoplayer.ActivityScreen";
    private static final String MX_VP_CLASS = "com.mxtech.videoplayer.ad.ActivityScreen";
    /**
     * Name of the file in the app's private storage that saveDataToLocalFile writes and
     * loadDataFromLocalFile reads.
     */
    public static final String SAVED_DATA_FILE = "saved_data";
    /**
     * Length of showAd's cycle; for example, play count 6 gives 6 % 5 = 1, the same slot as play
     * count 1.
     */
    public static final int AD_LOOP = 5;
    /**
     * Replaced in onCreate from a resource: a value of 1 or less gives a single-column list, and
     * anything larger gives a grid.
     */
    private int mColumnCount = 2;
    private TvRecyclerViewAdapter adapter;
    private TVData tvData = null;
    private RequestQueue queue = null;
    private RecyclerView recyclerView = null;
    /**
     * True while only favourites are listed; it survives recreation through onSaveInstanceState.
     */
    boolean mFavDisplay = false;
    /**
     * Favourite channel ids stored as strings (item.id + ""); this same set object is handed to
     * the adapter and written back by saveFav.
     */
    private Set<String> favList = new LinkedHashSet<>();
    private boolean playWithMX = false;
    /**
     * Set when a channel starts opening, and cleared by onActivityResult or when playTv rejects
     * the link.
     */
    private boolean openingTV = false;
    /**
     * Stays empty unless verifyMXPackage found an installed package; playTv uses the external
     * player only when this is non-empty.
     */
    private String MXVPCurrent = "";
    private String MXVPCurrentClass = "";
    /**
     * Incremented by showAd and also passed as the request code of every startActivityForResult
     * call.
     */
    private int playCount = 0;
    private InterstitialAd gInterstitialAd;
    /**
     * When true, no interstitial is created and showAd shows only StartAppAd ads.
     */
    boolean stopAdMob = false;
    /**
     * The trimmed link set by playTv(String) just before it calls playTv().
     */
    private String currentTVUrl = "";
    SharedPreferences sharedPref = null;
    /**
     * A spinner position, not a country id; 0 (the first entry) means no selection is forced in
     * updateUI.
     */
    private int currentCountryId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tvs);
        Lg.ifr("Test test");
        // The spinner stays up until updateUI hides it, or until a connection error replaces its
        // message.
        showProgress(true, R.string.loading_data_message, true);
        // Restored before onViewCreated, so that updateUI can reapply the favourite view.
        if (savedInstanceState != null) {
            mFavDisplay = savedInstanceState.getBoolean("mFavDisplay");
        }

        queue = Volley.newRequestQueue(this);

        View view = findViewById(R.id.tv_list);
        // Read from resources, so the column count can differ by device configuration.
        mColumnCount = getResources().getInteger(R.integer.col_count);
        Lg.ifr("Column count %s", mColumnCount);
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
        }

        // Both are read before onViewCreated because on the cache path updateUI runs synchronously
        // inside it and needs them.
        initFav();
        initCurrentCountry();

        onViewCreated();

        playWithMX = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ApplicationMag.PREF_USE_MX, false);

        boolean allowMx = ApplicationMag.getInstance().getBool(ApplicationMag.pref_allow_use_mx);
        Lg.ifr("playWithMX %s, prf_allow_use_mx=%s ", playWithMX, allowMx);

        // The external player is used only if the user preference and the app flag are both on,
        // and then only if verifyMXPackage finds an installed package.
        playWithMX = playWithMX && allowMx;
        if (playWithMX) {
            playWithMX = verifyMXPackage();

        }

        // If this fails, gInterstitialAd stays null; showgInterstitialAd catches the exception
        // that follows from using it.
        try {
            stopAdMob = ApplicationMag.getInstance().getBool(ApplicationMag.PREF_admob_stop, false);
            Lg.ifr("Stop stopAdMob %s", stopAdMob);
            if (!stopAdMob) {
                gInterstitialAd = newGInterstitialAd();
            }
        } catch (Exception e) {
            Lg.ifr("Error 1: %s", e);
        }
        Lg.ifr("Stop stopAdMob %s  gInterstitialAd %s", stopAdMob, gInterstitialAd);
    }


    private void initFav() {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A copy, so that saveFav hands the preferences a set that differs from the one they hold.
        favList = new LinkedHashSet<>(sharedPref.getStringSet("fav_set", new LinkedHashSet<String>()));
        Lg.ifr("getting fav list %s", favList);
        if (favList == null) favList = new LinkedHashSet<>();

    }

    private void saveFav() {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // favList is modified in place; it is initFav's own copy, so writing it back persists the
        // change.
        editor.putStringSet("fav_set", favList);
        editor.apply();
        Lg.ifr("saving fav list %s", favList);
    }

    /**
     * Any failure is swallowed and leaves the position at 0.
     */
    private void initCurrentCountry() {
        try {
            sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            currentCountryId = sharedPref.getInt("pref_current_country", 0);
            Lg.ifr("getting current country %s", currentCountryId);

        } catch (Exception e) {

        }
    }

    /**
     * Stores the spinner position and skips the write when it has not changed.
     */
    private void saveCountry(int positionId) {
        if (positionId == currentCountryId) return;
        this.currentCountryId = positionId;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pref_current_country", currentCountryId);
        editor.apply();
    }

    /**
     * Assigns the field as well as returning it, and starts the first load at once; the close
     * listener loads another ad so that the next show has one ready.
     */
    private InterstitialAd newGInterstitialAd() throws Exception {
        Lg.ifr("Create a new Google ad");
        try {
            gInterstitialAd = new InterstitialAd(this);
            gInterstitialAd.setAdUnitId(Consts.adMob_INT1);
            gInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Lg.ifr("Fail " + errorCode);
                }

                @Override
                public void onAdClosed() {
                    //load new ad
                    loadGInterstitial();
                }
            });

            loadGInterstitial();
        } catch (Exception e) {
            Lg.ifr("Error: %s", e);
        }
        return gInterstitialAd;
    }

    /**
     * Shows the ad only if it has finished loading; otherwise, or on any exception, nothing is
     * shown.
     */
    private void showgInterstitialAd() {
        Lg.ifr("show Google ad");
        try {
            if (gInterstitialAd.isLoaded()) {
                Lg.ifr("loaded! show Google ad");
                gInterstitialAd.show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds an ad request that names a test device; a failure is logged and leaves the ad
     * unloaded.
     */
    private void loadGInterstitial() {
        Lg.ifr("load a new Google ad %s", gInterstitialAd);
        try {
            AdRequest adRequest = new AdRequest.Builder()

                    .addTestDevice("1E81EE12617B62102921FDDB751CA831")

                    .build();
            gInterstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            Lg.i("", e);
        }

        Lg.ifr("done load a new Google ad");
    }

    /**
     * Only the favourite flag is kept; the channel data comes back from the cache or the server.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("mFavDisplay", mFavDisplay);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Country country = (Country) parent.getItemAtPosition(pos);
        // The position is stored even in favourite mode, so it is reselected after a restart.
        saveCountry(pos);
        // In favourite mode the spinner is hidden; its first selection after a recreation keeps
        // the favourite filter.
        if (!mFavDisplay) filterCountry(country);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    /**
     * Needs tvData to be loaded. New action objects are built each time, and the adapter receives
     * the live favList.
     */
    private void updateUI() {
        OpenTVAction openTVAction = new OpenTVAction();
        ManageFavAction manageFavAction = new ManageFavAction();
        adapter = new TvRecyclerViewAdapter(this, tvData.allTvs, openTVAction, manageFavAction, this.favList);

        recyclerView.setAdapter(adapter);

        // Spinner positions index this list, so currentCountryId only keeps its meaning while
        // tvData.countries iterates in the same order.
        ArrayList<Country> countries = new ArrayList<>(tvData.countries.values());

        Spinner spinner = findViewById(R.id.sp_country);

        ArrayAdapter<Country> cAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, countries);
        spinner.setAdapter(cAdapter);
        spinner.setOnItemSelectedListener(this);

        if (currentCountryId > 0) {
            // setSelection fires onItemSelected, which applies the country filter once the adapter
            // is set, outside favourite mode. A stored position past the list end is not checked
            // here.
            spinner.setSelection(currentCountryId);
        }
        ClickAction clickAction = new ClickAction();
        findViewById(R.id.btn_fav).setOnClickListener(clickAction);
        if (mFavDisplay) {
            // A favourite mode restored after recreation is shown again.
            mFavDisplay = false;
            toggleFav();
        }

        // The bar and the message are hidden directly here because showProgress(false, 0, ...)
        // leaves the message text as it was.
        ProgressBar progressBar = findViewById(R.id.progress_bar_data);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
        findViewById(R.id.txt_msg_data).setVisibility(View.GONE);
        showProgress(false, 0, false);

    }


    /**
     * Same as the four-argument form, with an empty suffix after the message.
     */
    private void showProgress(boolean visible, int messageId, boolean indeterminate) {
        showProgress(visible, messageId, indeterminate, "");
    }

    /**
     * A messageId of 0 leaves the text untouched, and the text view's visibility is never changed
     * here; for example, (true, msg_error_connection, false) shows a static bar with the message
     * followed by "\n".
     */
    private void showProgress(boolean visible, int messageId, boolean indeterminate, String suffix) {
        ProgressBar progressBar = findViewById(R.id.progress_bar_data);
        progressBar.setIndeterminate(indeterminate);
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        if (messageId != 0) {
            TextView txtMsg = findViewById(R.id.txt_msg_data);
            txtMsg.setText(getString(messageId) + "\n" + suffix);
        }


    }

    /**
     * The cache is tried only if fewer seconds than getWaitData have passed since the last fetch:
     * last fetch 1000, now 1500 and threshold 3600 give a diff of 500, so the cache is read. When
     * the read fails, the server is called instead. With the default of 0, the diff equals the
     * current epoch seconds.
     */
    public void onViewCreated() {

        ApplicationMag mag = ApplicationMag.getInstance();

        Long lastFetch = mag.getLong(ApplicationMag.PREF_LAST_FETCH_DATA, 0L);
        Long now = System.currentTimeMillis() / 1000;
        Long diff = now - lastFetch;
        Long threshold = mag.getWaitData();
        Lg.ifr("Wait for before fetch [%s]", threshold);
        boolean loaded = (diff < threshold);
        if (loaded) {
            loaded = loadDataFromLocalFile();
        }
        if (!loaded) {
            callServer();
        } else {
            updateUI();
        }
    }

    protected class OpenTVAction implements TvRecyclerViewAdapter.OnTVClickListener {
        @Override
        public void onTvOpen(TVInfo item) {
            // Only one open at a time: a second tap while opening shows a toast and does nothing
            // else.
            if (openingTV) {
                Toast.makeText(TVsActivity.this, R.string.loading_data_message, Toast.LENGTH_SHORT).show();
                return;
            }
            openingTV = true;
            showProgress(true, R.string.loading_data_message, true);
            String url = item.urls;
            // Supported prefixes play directly, while "local" and "mttp" links are resolved off
            // the UI thread first; neither of those two prefixes passes isSupportedLink.
            if (isSupportedLink(url)) {
                playTv(url);
            } else if (url.startsWith("local") || url.startsWith("mttp")) {
                new ParseTask().execute(url);
            } else {
                // Ends as playTv ends an unsupported link.
                playTv(url);
            }
        }

    }

    /**
     * Runs the network parsing on a background thread. Any failure yields "", which playTv in
     * onPostExecute rejects as an unsupported link, clearing openingTV.
     */
    private class ParseTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... param) {
            String result = "";
            try {
                String url = param[0];
                if (url.startsWith("local")) {
                    result = parseLocal(url);
                } else if (url.startsWith("mttp")) {
                    result = parseMTTP(url);
                }
            } catch (Exception e) {

            }
            return result;
        }

        /**
         * After "local:", the link holds five "#@#"-separated key=value fields: marker, opening
         * text, closing text, agent type and page address. Keys are ignored and only the text
         * after the first "=" is used. For example, the page "xx{data M}yy" with marker "M",
         * opening "{" and closing "}" gives firstPos 8, startPos 2 and endPos 9, so the result is
         * "{data M": the opening text is included and the closing text is not.
         */
        private String parseLocal(String url) {
            String result = "";
            try {
                url = url.replace("local:", "");
                // The limit of 5 keeps any later "#@#" inside the last field, and the limit of 2
                // in the "=" splits keeps any "=" inside the values.
                String params[] = url.split("#@#", 5);
                String start[] = params[0].split("=", 2);
                String first = start[1];
                System.out.println(first);
                String closingStart[] = params[1].split("=", 2);
                String closingEnd[] = params[2].split("=", 2);
                String userAgent[] = params[3].split("=", 2);
                String urls[] = params[4].split("=", 2);
                String types = userAgent[1];

                String useAgent = AGENT_WIN;
                if (types.equalsIgnoreCase("a")) {
                    useAgent = AGENT_ANDROID;
                } else if (types.equalsIgnoreCase("i")) {
                    useAgent = AGENT_IPHONE;
                }
                String cont = NetworkUtil.getContentGet(urls[1], useAgent);
                int firstPos = cont.indexOf(first);
                int startPos = -1;
                int endPos = -1;
                // A marker at index 0 is treated as not found, because the opening text must be
                // searched for before it. The backward search starts at firstPos - 1, so the opening
                // text has to end before the marker.
                if (firstPos > 0) {
                    startPos = cont.lastIndexOf(closingStart[1], firstPos - 1);
                    endPos = cont.indexOf(closingEnd[1], firstPos);
                }

                // The result stays "" unless both the opening and the closing text were found, and
                // the opening text must not sit at index 0.
                if (startPos > 0 && endPos > 0) {
                    result = cont.substring(startPos, endPos);
                }
                Lg.ifr("Url =" + result);
            } catch (Exception ex) {

            }
            return result;
        }

        /**
         * Replaces only the first "mttp" with "http" and fetches the result with an empty agent. A
         * reply such as "OK:::link" yields "link", and any reply that does not start with "OK"
         * yields "".
         */
        private String parseMTTP(String url) {
            String result = "";
            Lg.ifr("parseMTTP input: %s", url);
            String url1 = url.replaceFirst("mttp", "http");
            try {
                String cont = NetworkUtil.getContentGet(url1, "");
                Lg.ifr("cont: " + cont);
                String[] conts = cont.split(":::");
                if (conts[0].startsWith("OK")) {
                    result = conts[1];
                }
                Lg.ifr("parseMTTP result HTTP: %s", result);
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Runs on the UI thread, so playTv can update views and start activities.
         */
        @Override
        protected void onPostExecute(String result) {

            playTv(result);
        }
    }

    /**
     * Toggles membership, swaps the icon and persists the change at once; the current filter is
     * not rerun.
     */
    protected class ManageFavAction implements TvRecyclerViewAdapter.OnTVFavClickListener {
        @Override
        public void onTvFav(TVInfo item, ImageView favButton) {
            int drawableIcon = R.drawable.ic_fav_on;
            String tvId = item.id + "";

            if (!favList.contains(tvId)) {
                favList.add(tvId);
                drawableIcon = R.drawable.ic_fav_on;
            } else {
                favList.remove(tvId);
                drawableIcon = R.drawable.ic_fav_off;
            }
            favButton.setImageResource(drawableIcon);
            saveFav();
        }
    }

    protected class ClickAction implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_fav:
                    toggleFav();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An empty id marks the all-countries entry and clears the filter; any other id becomes a
     * "country=<id>" query for the adapter's filter.
     */
    protected void filterCountry(Country country) {

        Lg.ifr("Filter on Country %s", country);
        if (country.id == null || country.id.isEmpty()) {
            adapter.getFilter().filter("");
        } else {
            adapter.getFilter().filter("country=" + country.id);
        }
    }

    /**
     * The branch is chosen from the old mFavDisplay value, and the flag is flipped at the end.
     * Entering favourite mode filters on "fav" and hides the spinner with INVISIBLE, which keeps
     * its space. Leaving it shows the spinner and reapplies the selected country.
     */
    protected void toggleFav() {
        Button button = findViewById(R.id.btn_fav);
        int drawableIcon = R.drawable.ic_fav_on;
        String action = "";
        int textId = R.string.fav;
        Country country = null;
        if (!mFavDisplay) {
            action = "fav";
            drawableIcon = R.drawable.ic_fav_off;
            textId = R.string.all_chs;
            findViewById(R.id.sp_country).setVisibility(View.INVISIBLE);
        } else {
            Spinner spinner = findViewById(R.id.sp_country);
            spinner.setVisibility(View.VISIBLE);
            try {
                country = (Country) spinner.getSelectedItem();
            } catch (Exception e) {

            }
        }
        Drawable image = getResources().getDrawable(drawableIcon);
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
        button.setText(textId);
        // The action is non-empty only when entering favourite mode; when leaving with no selected
        // country, the empty action clears the filter.
        if (!action.isEmpty() || country == null) {
            adapter.getFilter().filter(action);
        } else {
            filterCountry(country);
        }
        mFavDisplay = !mFavDisplay;
    }

    /**
     * Case-insensitive prefix check, where "http" also covers "https". The "hext" and "ext"
     * prefixes count as supported so that playTv can route them, and a null url ends in the catch
     * and gives false.
     */
    public boolean isSupportedLink(String url) {
        boolean result = false;
        try {
            url = url.toLowerCase();
            if (url.startsWith("http")
                    || url.startsWith("rtsp")
                    || url.startsWith("rtmp")
                    || url.startsWith("hext")
                    || url.startsWith("ext")
                    || url.startsWith("msms")) {
                return true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * getPackageInfo throws when the package is not installed, so any exception means it is
     * absent.
     */
    private boolean isPackageExisted(String targetPackage) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean verifyMXPackage() {
        // Both fields are cleared first, so a failed check leaves no earlier package behind.
        MXVPCurrent = "";
        MXVPCurrentClass = "";
        if (isPackageExisted(MX_VP_PRO)) {
            MXVPCurrent = MX_VP_PRO;
            MXVPCurrentClass = MX_VP_PRO_CLASS;
        } else if (isPackageExisted(MX_VP_FREE)) {
            MXVPCurrent = MX_VP_FREE;
            MXVPCurrentClass = MX_VP_CLASS;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Works on currentTVUrl and percent-decodes it only if it contains "%". Decoding also turns
     * "+" into a space, and a failed decode keeps the raw link. "hext" strips 4 characters and
     * opens the rest with any app that can view it, and "ext" strips 3 and opens the rest in
     * WebActivity. Other links go to the external player by explicit class when one was found, or
     * to VPActivity otherwise.
     */
    protected void playTv() {
        Lg.ifr("in play tv!!");
        String url = currentTVUrl;

        try {
            if (url.contains("%")) {
                // decode percent-encoded urls
                url = URLDecoder.decode(url, "UTF-8");
            }
        } catch (Exception ex) {

        }
        showProgress(false, 0, false);
        if (url.startsWith("hext")) {
            String extUrl = url.substring(4);
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
            startActivityForResult(link, playCount);
        } else if (url.startsWith("ext")) {
            String extUrl = url.substring(3);
            Intent link = new Intent(this, WebActivity.class);
            link.putExtra("URL", extUrl.trim());
            startActivityForResult(link, playCount);
        } else if (playWithMX && !MXVPCurrent.isEmpty()) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.putExtra("secure_uri", true);
            i.putExtra("title", "");
            i.setPackage(MXVPCurrent);
            i.setClassName(MXVPCurrent, MXVPCurrentClass);
            startActivityForResult(i, playCount);
        } else {
            Intent i = new Intent(this, VPActivity.class);
            i.putExtra("URL", url.trim());
            startActivityForResult(i, playCount);
        }
    }

    /**
     * A rejected link ends the opening here: the guard is cleared, a toast is shown and the
     * progress bar is hidden.
     */
    public void playTv(String url) {
        Lg.ifr("playing url [%s]", url);
        if (!isSupportedLink(url)) {
            openingTV = false;
            Toast.makeText(TVsActivity.this, R.string.link_error, Toast.LENGTH_LONG).show();
            showProgress(false, 0, false);
            return;
        }
        currentTVUrl = url.trim();
        playTv();
    }

    /**
     * With interstitials on, plays 1 to 5 give: an interstitial, StartAppAd, nothing, an
     * interstitial, StartAppAd. With them stopped: StartAppAd, nothing, StartAppAd, nothing,
     * StartAppAd.
     */
    public void showAd() {
        playCount++;
        try {
            Lg.ifr("stopAdMob [%s], play count [%s]", stopAdMob, playCount);
            if (stopAdMob) {
                if (playCount % AD_LOOP == 0 || playCount % AD_LOOP == 1 || (playCount % AD_LOOP == 3)) {
                    StartAppAd.showAd(TVsActivity.this);
                }
            } else {
                if (playCount % AD_LOOP == 1 || (playCount % AD_LOOP == 4)) {
                    showgInterstitialAd();
                } else if (playCount % AD_LOOP == 0 || (playCount % AD_LOOP == 2)) {
                    StartAppAd.showAd(TVsActivity.this);
                }
            }
        } catch (Exception e) {
            Lg.i("", e);
        }

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // The guard is cleared for every result, but only RESULT_OK counts as a play and may show
        // an ad.
        openingTV = false;
        Lg.ifr("onActivityResult %s RESULT_OK=%s", resultCode, RESULT_OK);
        if (resultCode == RESULT_OK) {

            showAd();
        }
    }

    /**
     * Sends the request through the Volley queue, and the callbacks run on the main thread.
     * Success parses the data, writes the cache and builds the UI. An error leaves the static bar
     * with a connection message, and nothing here retries.
     */
    private void callServer() {

        String urlStr = ApplicationMag.getInstance().getDataUrl();
        Lg.ifr("calling server %s", urlStr);

        JsonObjectRequest jsObjectRequest = new JsonObjectRequest
                (Request.Method.GET, urlStr, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Lg.ifr("get from server: %s", response.toString());
                        boolean loaded = loadTV(response);
                        if (!loaded) {
                            // Data that does not parse ends like an unreachable server.
                            showProgress(true, R.string.msg_error_connection, false);
                            return;
                        }
                        //save data to local file
                        saveDataToLocalFile();
                        updateUI();
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Lg.ifr("get from server: %s", error.toString());
                        showProgress(true, R.string.msg_error_connection, false);
                    }
                });

        queue.add(jsObjectRequest);


    }

    /**
     * Serializes the whole tvData, then records the fetch time in seconds for onViewCreated, then
     * starts the logo download service. An exception skips every later step; for example, a failed
     * write stores no timestamp, so the next start fetches again.
     */
    private void saveDataToLocalFile() {

        try {
            Lg.ifr("save data to local file [%s]", SAVED_DATA_FILE);
            FileOutputStream fout = this.openFileOutput(SAVED_DATA_FILE, MODE_PRIVATE);

            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(tvData);
            oos.close();
            fout.close();

            //save last fetch flag
            Hashtable<String, Object> prefs = new Hashtable<>();
            Long lastFetch = System.currentTimeMillis() / 1000;
            prefs.put(ApplicationMag.PREF_LAST_FETCH_DATA, lastFetch);
            ApplicationMag mag = ApplicationMag.getInstance();
            mag.savePref(prefs);

            Lg.ifr("Save last fetch preference %s", lastFetch);

            //fire logo download service
            ArrayList<String> logos = new ArrayList<>();
            for (TVInfo t : tvData.allTvs) {
                logos.add(t.logo);
            }

            Intent msgIntent = new Intent(this, DownloadLogoSrv.class);

            // Passes every channel's logo path together with the logo directory preference to the
            // service.
            msgIntent.putExtra("ICONS", logos);
            msgIntent.putExtra("url", mag.getPref(ApplicationMag.PREF_LOGO_DIR));
            startService(msgIntent);

            Lg.ifr("Start download service");

        } catch (Exception e) {
            Lg.i("Error", e);
        }


    }

    /**
     * A missing file, an unreadable stream or a wrong class all return false, which sends
     * onViewCreated to callServer.
     */
    private boolean loadDataFromLocalFile() {

        boolean result = false;
        FileInputStream fin = null;

        try {
            Lg.ifr("Load data from local file [%s]", SAVED_DATA_FILE);
            fin = openFileInput(SAVED_DATA_FILE);

            ObjectInputStream objin = new ObjectInputStream(fin);
            tvData = (TVData) objin.readObject();
            for (Country country : tvData.countries.values()) {
                Lg.ifr("Country from [%s]=%s", country.id, country.name);
            }
            objin.close();
            fin.close();
            Lg.ifr("data loaded from [%s]", SAVED_DATA_FILE);

            if (tvData.allTvs != null && tvData.allTvs.size() >= 0) {
                result = true;
            }

        } catch (Exception e) {
            Lg.i("Error LoadData ", e);
        } finally {
            // A cache that fails to read is closed too; closing it twice is harmless.
            try {
                if (fin != null) fin.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * tvData is replaced before parsing starts. Languages and categories swallow their own errors
     * and yield maps that may be empty, but a failure in the countries or the channels makes the
     * whole load return false.
     */
    private boolean loadTV(JSONObject response) {
        boolean result = false;
        try {
            tvData = new TVData();
            tvData.langs = readLang(response);
            tvData.categories = readCategories(response);
            tvData.countries = readCountry(response);
            tvData.allTvs = readTVs(response);
            if (tvData.allTvs != null && tvData.allTvs.size() >= 0) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Every channel object must have all nine keys; getInt or getString throws on a missing key,
     * and that fails the whole load.
     */
    private ArrayList<TVInfo> readTVs(JSONObject response) throws Exception {

        Lg.ifr("Reading TVs................");
        ArrayList<TVInfo> result = new ArrayList<>();
        JSONArray tvs = response.getJSONArray("tvs");
        for (int i = 0, total = tvs.length(); i < total; ++i) {
            JSONObject tv = tvs.getJSONObject(i);
            TVInfo tvInfo = new TVInfo();
            tvInfo.id = tv.getInt("id");
            tvInfo.id_category = tv.getInt("cat");
            tvInfo.id_country = tv.getString("cntry");
            tvInfo.id_lang = tv.getString("lang");
            tvInfo.en_name = tv.getString("tvName");
            tvInfo.local_name = tv.getString("localName");
            tvInfo.logo = tv.getString("logo");
            tvInfo.tv_desc = tv.getString("desc");
            tvInfo.urls = tv.getString("url");

            result.add(tvInfo);
        }
        return result;
    }

    /**
     * Each entry is an array with the id at index 0 and the name at index 2; index 1 is not read,
     * and null entries are skipped. The LinkedHashMap keeps the server's order, which becomes the
     * spinner order, and a duplicate id replaces the value but keeps the first position.
     */
    private HashMap<String, Country> readCountry(JSONObject response) throws Exception {

        Lg.ifr("Reading Countries................");
        HashMap<String, Country> result = new LinkedHashMap<>();

        JSONArray countries = response.getJSONArray("countries");
        Country country;
        for (int i = 0, total = countries.length(); i < total; ++i) {
            if (countries.isNull(i)) continue;
            JSONArray cn = countries.getJSONArray(i);
            country = new Country();

            country.id = cn.getString(0);
            country.name = cn.getString(2);
            result.put(country.id, country);
            Lg.ifr("Country added id[%s]=%s", country.id, country.name);
        }
        return result;
    }

    /**
     * Each entry is [int id, name], keyed by the id as a string; an error stops the loop but keeps
     * the entries read so far.
     */
    private Hashtable<String, Category> readCategories(JSONObject response) {
        Lg.ifr("Reading Categories................");

        Hashtable<String, Category> result = new Hashtable<>();
        try {
            JSONArray categories = response.getJSONArray("categories");
            Category category;
            for (int i = 0, total = categories.length(); i < total; ++i) {
                JSONArray rs = categories.getJSONArray(i);
                category = new Category();

                category.id = rs.getInt(0);
                category.name = rs.getString(1);
                result.put(category.id + "", category);
                Lg.ifr("Category added id[%s]=%s", category.id, category.name);
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Each entry is [id, name] with a string id; as with the categories, an error keeps whatever
     * was read before it.
     */
    private Hashtable<String, Lang> readLang(JSONObject response) {
        Lg.ifr("Reading Lang................");

        Hashtable<String, Lang> result = new Hashtable<>();
        try {
            JSONArray langs = response.getJSONArray("langs");
            Lang lang;
            for (int i = 0, total = langs.length(); i < total; ++i) {
                JSONArray rs = langs.getJSONArray(i);
                lang = new Lang();

                lang.id = rs.getString(0);
                lang.name = rs.getString(1);
                result.put(lang.id, lang);
                Lg.ifr("Language added id[%s]=%s", lang.id, lang.name);
            }

        } catch (Exception ex) {
        }
        return result;
    }

}
