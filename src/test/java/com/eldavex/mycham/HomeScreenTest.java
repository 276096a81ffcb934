/*
 * Robolectric tests for the home screen, run against a local server that serves a properties
 * config. Before each test the config address is saved in the app preferences, and after each test
 * the server stops. The tests check that buttons are built from the config's actions, that data
 * address and ad settings are picked from it, that the saved config is used offline, that bad or
 * unreachable configs are handled, that buttons start the right screens, and that a double back
 * press exits.
 */
package com.eldavex.mycham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() throws Exception {
        Support.startServer();
        setConfigUrl(Support.BASE + "config.properties");
    }

    @After
    public void tearDown() {
        Support.stopServer();
    }

    private void setConfigUrl(String url) {
        ApplicationMag.getInstance().savePref(ApplicationMag.PREF_CONFIG_URL, url);
    }

    /** Starts the manifest's launcher activity. */
    private MainActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.eldavex.mycham");
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private MainActivity startWithButtons() throws Exception {
        final MainActivity activity = start();
        // The served config defines six actions, and buttons appear only once the fetch has
        // finished.
        Support.waitFor(() -> buttons(activity).getChildCount() == 6);
        return activity;
    }

    private LinearLayout buttons(MainActivity activity) {
        return activity.findViewById(R.id.ly_btns_ids);
    }

    private Button button(MainActivity activity, int index) {
        return (Button) buttons(activity).getChildAt(index);
    }

    @Test
    public void firstStartFetchesConfigAndBuildsButtons() throws Exception {
        MainActivity activity = startWithButtons();
        // The label may carry padding, so it is trimmed. The tag keeps the raw action string that
        // a click acts on.
        assertEquals("TV channels", button(activity, 0).getText().toString().trim());
        assertEquals("activity:TvFragment", button(activity, 0).getTag());
        assertEquals("hextmailto:contact@example.com", button(activity, 5).getTag());
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the icon on the
        // right. An action with no known kind gets the default icon.
        assertEquals(R.drawable.ic_act_broad, shadowOf(button(activity, 3).getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals(R.drawable.ic_act_def, shadowOf(button(activity, 5).getCompoundDrawables()[2]).getCreatedFromResId());
        ApplicationMag app = ApplicationMag.getInstance();
        // The data address comes from the config for the default locale, and so do the wait value,
        // the allowance flag and the logo directory.
        assertEquals(Support.BASE + "wah/data_wah.json?dl=1", app.getDataUrl());
        assertEquals(600L, (long) app.getWaitConfig());
        assertTrue(app.getBool(ApplicationMag.pref_allow_use_mx));
        assertEquals(Support.BASE + "logos/", app.getPref(ApplicationMag.PREF_LOGO_DIR));
    }

    @Test
    public void dataAddressFollowsTheLocaleCountry() throws Exception {
        // The locale country picks which data set the config points to: France and Germany get
        // different files.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        startWithButtons();
        assertEquals(Support.BASE + "all/data_all.json?dl=1", ApplicationMag.getInstance().getDataUrl());

        // The preferences are cleared and the config address is set again, so the second start
        // fetches once more and picks the address anew.
        ApplicationMag.getInstance().getPrefObject().edit().clear().commit();
        setConfigUrl(Support.BASE + "config.properties");
        RuntimeEnvironment.setQualifiers("de-rDE");
        startWithButtons();
        assertEquals(Support.BASE + "teen/data_teen.json?dl=1", ApplicationMag.getInstance().getDataUrl());
    }

    @Test
    public void secondStartUsesSavedConfigWithServerDown() throws Exception {
        startWithButtons();
        Support.stopServer();
        MainActivity second = start();
        // No wait here: the saved config builds the buttons as soon as the activity starts.
        assertEquals(6, buttons(second).getChildCount());
        assertEquals("exthttp://127.0.0.1:8765/pages/news.html", button(second, 3).getTag());
    }

    @Test
    public void unreachableServerShowsConnectionError() throws Exception {
        Support.stopServer();
        final MainActivity activity = start();
        final TextView msg = activity.findViewById(R.id.txt_msg);
        Support.waitFor(() -> msg.getText().toString().equals(activity.getString(R.string.msg_error_connection)));
        // When the fetch fails, no buttons are built.
        assertEquals(0, buttons(activity).getChildCount());
    }

    @Test
    public void configWithoutActionsSizeIsNotSaved() throws Exception {
        setConfigUrl(Support.BASE + "bad.properties");
        try (FileWriter out = new FileWriter(new File(Support.root, "bad.properties"))) {
            // The config has an action but no actions size entry, so it must be rejected and its
            // data address left unsaved.
            out.write("action1.label=A\naction1.url=activity:setting\nprf_key1=wah\nprf_data=" + Support.BASE + "\n");
        }
        start();
        Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error loading configuration"));
        assertEquals("", ApplicationMag.getInstance().getPref(ApplicationMag.PREF_CONFIG_STR));
        assertEquals("", ApplicationMag.getInstance().getDataUrl());
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        MainActivity activity = startWithButtons();
        // Each of the first four buttons opens its own screen; buttons 2 and 3 both go to
        // WebActivity.
        String[] expected = {TVsActivity.class.getName(), SettingsActivity.class.getName(),
                WebActivity.class.getName(), WebActivity.class.getName()};
        for (int i = 0; i < expected.length; i++) {
            button(activity, i).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected[i], started.getComponent().getClassName());
        }
        button(activity, 2).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        // Button 2 passes its address to WebActivity unchanged.
        assertEquals(Support.BASE + "pages/policy.html", web.getStringExtra("URL"));
        button(activity, 3).performClick();
        web = shadowOf(activity).getNextStartedActivity();
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // Button 3's tag starts with "ext", and WebActivity drops that prefix before loading the
        // page.
        assertEquals(Support.BASE + "pages/news.html", shadowOf(webView).getLastLoadedUrl());

        // Button 4 hands its address to whatever app handles ACTION_VIEW.
        button(activity, 4).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Support.BASE + "pages/share.html", view.getDataString());
        // Every started intent has been taken already, so nothing else was started by these
        // clicks.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() throws Exception {
        MainActivity activity = startWithButtons();
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // Idling for 2.1 s lets the two-second window pass, so the next press counts as a first
        // press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // This press falls within two seconds of the one before, so the activity closes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsStartThroughStandInsUnlessConfigStopsAdMob() throws Exception {
        // The first start reads the flag before the config has arrived.
        try (FileWriter out = new FileWriter(new File(Support.root, "config.properties"), true)) {
            out.write("prf_admob_stop=true\n");
        }
        startWithButtons();
        assertTrue(logged("AdView.loadAd"));
        assertTrue(logged("StartAppSDK.init"));
        assertTrue(logged("MobileAds.initialize"));
        // The second start reads the flag saved from the config, so the mobile ads init is skipped
        // while the other SDK still starts.
        ShadowLog.clear();
        startWithButtons();
        assertTrue(logged("StartAppSDK.init"));
        assertFalse(logged("MobileAds.initialize"));
    }

    private boolean logged(String text) {
        // Log entries are matched by prefix under the AdStandIn tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdStandIn")) {
            if (item.msg.startsWith(text)) return true;
        }
        return false;
    }
}
