/*
 * Robolectric tests for what tapping a channel does, run against a local server and the served
 * data. Different links open the built-in player or a web page, or are handed to ACTION_VIEW, or
 * are looked up before playing, or fail with a toast. The tests also check that the external
 * player is chosen only when the setting, the config allowance and an installed package all agree,
 * and which ad follows each return from the player. onActivityResult is called by hand to end a
 * pending open, so the next tap is not refused.
 */
package com.eldavex.mycham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenChannelTest {

    @Before
    public void setUp() throws Exception {
        Support.startServer();
        Support.saveDataPrefs("wah/data_wah.json?dl=1");
    }

    @After
    public void tearDown() {
        Support.stopServer();
    }

    /** Taps the channel and waits until it opens something or shows a toast. */
    private static Intent tap(final TVsActivity activity, String name) throws Exception {
        // Clearing the old toast keeps an earlier one from ending the wait.
        ShadowToast.reset();
        Support.item(activity, name).performClick();
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so a found intent is kept in started[0] and
        // checked first on each poll.
        Support.waitFor(() -> started[0] != null
                || (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                || ShadowToast.getLatestToast() != null);
        return started[0];
    }

    private static void assertLinkError(TVsActivity activity) {
        assertEquals(activity.getString(R.string.link_error), ShadowToast.getTextOfLatestToast());
        // Once a link fails, the progress bar is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_data).getVisibility());
    }

    @Test
    public void streamLinkPlaysInVideoPlayer() throws Exception {
        Intent play = tap(Support.openList(), "Un HTTP");
        assertEquals(VPActivity.class.getName(), play.getComponent().getClassName());
        // The address is passed with its space as is, not percent-encoded.
        assertEquals(Support.BASE + "video/un direct.mp4", play.getStringExtra("URL"));
        Activity player = Robolectric.buildActivity(VPActivity.class, play).setup().get();
        // VPActivity sets RESULT_OK as soon as it is created.
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }

    @Test
    public void hextAndExtLinksOpenViewerAndWebPage() throws Exception {
        TVsActivity activity = Support.openList();
        Intent view = tap(activity, "Trois HEXT");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Support.BASE + "pages/trois.html", view.getDataString());
        // A cancelled result ends the pending open without counting a play, so the next tap is
        // accepted.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        Intent web = tap(activity, "Four EXT");
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Support.BASE + "pages/four.html", web.getStringExtra("URL"));
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void mxPlayerNeedsSettingAllowanceAndPackage() throws Exception {
        // The setting is turned on through the real preference screen, yet with the config
        // allowance off the built-in player is still used.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) ((SettingsActivity.SettingsFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(ApplicationMag.PREF_USE_MX)).setChecked(true);
        install("com.mxtech.videoplayer.ad");
        install("com.mxtech.videoplayer.pro");
        Intent play = tap(Support.openList(), "Zwei RTSP");
        assertEquals(VPActivity.class.getName(), play.getComponent().getClassName());

        ApplicationMag.getInstance().savePref(ApplicationMag.pref_allow_use_mx, true);
        play = tap(Support.openList(), "Zwei RTSP");
        // Once allowed, the pro package is chosen, and the stream address goes in the intent data.
        assertEquals("com.mxtech.videoplayer.ActivityScreen", play.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1:8554/zwei", play.getDataString());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removePackage("com.mxtech.videoplayer.pro");
        play = tap(Support.openList(), "Zwei RTSP");
        // With the pro package removed, the ad package is used instead.
        assertEquals("com.mxtech.videoplayer.ad.ActivityScreen", play.getComponent().getClassName());
    }

    @Test
    public void lookedUpLinksPlayOrFail() throws Exception {
        TVsActivity activity = Support.openList();
        assertEquals(Support.BASE + "video/live/five.m3u8", tap(activity, "Funf LOCAL").getStringExtra("URL"));
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertEquals("rtmp://127.0.0.1:1935/live/six", tap(activity, "Six MTTP").getStringExtra("URL"));
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        // A refused lookup and a missing lookup both end in the link error, with nothing started.
        assertNull(tap(activity, "Eight MTTP refused"));
        assertLinkError(activity);
        assertNull(tap(activity, "Neun LOCAL missing"));
        assertLinkError(activity);
    }

    @Test
    public void unsupportedLinkFailsAndSecondTapWaits() throws Exception {
        TVsActivity activity = Support.openList();
        // A link of an unsupported kind fails at once.
        assertNull(tap(activity, "Seven UDP"));
        assertLinkError(activity);
        tap(activity, "Un HTTP");
        // Un HTTP's player was never given a result, so this tap finds an open still pending and
        // only shows the loading message.
        assertNull(tap(activity, "Zwei RTSP"));
        assertEquals(activity.getString(R.string.loading_data_message), ShadowToast.getTextOfLatestToast());
    }

    /** The ad shown after each of ten returns from the player: G (interstitial), S (StartApp) or -. */
    private static List<String> adsOverTenPlays(TVsActivity activity) {
        List<String> ads = new ArrayList<>();
        for (int play = 1; play <= 10; play++) {
            ShadowLog.clear();
            // Each RESULT_OK return counts as one play. The last ad log seen after it decides the
            // letter recorded.
            activity.onActivityResult(0, Activity.RESULT_OK, null);
            String shown = "-";
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdStandIn")) {
                if (item.msg.startsWith("InterstitialAd.show")) shown = "G";
                if (item.msg.startsWith("StartAppAd.showAd")) shown = "S";
            }
            ads.add(shown);
        }
        return ads;
    }

    @Test
    public void adsFollowThePlayCount() throws Exception {
        TVsActivity activity = Support.openList();
        // The cancelled result clears the pending open first, so the ten plays start counting from
        // zero.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        // Over ten plays the interstitial and the other ad take turns, with no ad at plays 3 and
        // 8.
        assertEquals(Arrays.asList("G", "S", "-", "G", "S", "G", "S", "-", "G", "S"), adsOverTenPlays(activity));

        // With interstitials stopped by the saved flag, a fresh open creates no interstitial
        // object, and only the other ad appears in the pattern.
        ApplicationMag.getInstance().savePref(ApplicationMag.PREF_admob_stop, true);
        ShadowLog.clear();
        activity = Support.openList();
        boolean interstitialMade = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdStandIn")) {
            interstitialMade |= item.msg.startsWith("InterstitialAd");
        }
        assertFalse(interstitialMade);
        assertEquals(Arrays.asList("S", "-", "S", "-", "S", "S", "-", "S", "-", "S"), adsOverTenPlays(activity));
    }
}
