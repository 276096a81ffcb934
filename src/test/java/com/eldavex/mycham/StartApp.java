/*
 * Runs the launcher activity against the local file server and prints what its home screen shows.
 * The config address is saved first, then the launch intent is resolved to an activity class and
 * set up. Once loading appears finished, buttons, message and toast are printed, and the server is
 * stopped in finally even if any step throws.
 */
package com.eldavex.mycham;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

/**
 * Starts the app here, with Robolectric as its host: the stubs/ server stand-in on 127.0.0.1,
 * prf_config pointed at its config, then the manifest's launcher activity. Prints what the home
 * screen shows. Not a test (the test command does not run it): see the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Serves the sample folder itself, not a temporary copy as Support.startServer does.
        HttpServer server = StubServer.start(StubServer.PORT, new File("stubs/server/files"));
        ShadowLog.stream = System.out;
        try {
            // Saved before the activity is built, so it is already in place when the activity
            // starts.
            ApplicationMag.getInstance().savePref(ApplicationMag.PREF_CONFIG_URL, Support.BASE + "config.properties");
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.eldavex.mycham");
            // This unchecked cast is why start suppresses unchecked warnings.
            Class<? extends Activity> launcher =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            final Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
            final TextView msg = home.findViewById(R.id.txt_msg);
            final String loading = home.getString(R.string.loading_data_message);
            // Any one of three signs ends the wait: progress hidden, message no longer the loading
            // text, or a toast. Past 10 s, waitFor fails its assertion.
            Support.waitFor(() -> home.findViewById(R.id.ly_progress).getVisibility() == View.GONE
                    || !msg.getText().toString().equals(loading) || ShadowToast.getLatestToast() != null);
            ShadowLog.stream = null;
            System.out.println("=== " + launcher.getSimpleName() + " shows:");
            ViewGroup buttons = home.findViewById(R.id.ly_btns_ids);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                Button button = (Button) buttons.getChildAt(i);
                System.out.println("button [" + button.getText().toString().trim() + "] action [" + button.getTag() + "]");
            }
            // The message is printed only while the progress layout is still visible.
            if (home.findViewById(R.id.ly_progress).getVisibility() == View.VISIBLE) {
                System.out.println("message: " + msg.getText());
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // A zero delay closes the server at once and frees the port.
            server.stop(0);
        }
    }
}
