package com.eldavex.mycham;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import stubserver.StubServer;

/**
 * Test helpers: the stubs/ server stand-in on a copy of its sample files (which a test may change),
 * a bounded wait that runs the main looper, and the channel grid as a user sees it.
 */
class Support {
    static final String BASE = "http://127.0.0.1:" + StubServer.PORT + "/";
    static File root;
    static HttpServer server;

    /**
     * Copies the samples into a new temp folder on every call, so a test may edit files without
     * touching stubs/server/files.
     */
    static void startServer() throws Exception {
        Path samples = Paths.get("stubs/server/files");
        Path copy = Files.createTempDirectory("stub-files");
        try (Stream<Path> files = Files.walk(samples)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(samples.relativize(p).toString());
                // Files.walk gives a folder before its contents, so each target's parent exists
                // before its file is copied.
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        root = copy.toFile();
        // Binds the fixed PORT, so a second start without stopServer fails with a BindException.
        server = StubServer.start(StubServer.PORT, root);
    }

    /**
     * Does nothing when no server runs, and repeated calls stay no-ops.
     */
    static void stopServer() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Lets the main looper run until the condition holds, for at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 × 20 ms = 10 s of sleeping, plus the looper runs.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop, so a condition first met on the last looper run still
        // passes.
        assertTrue("condition not reached", condition.call());
    }

    /** Saves the data and logo addresses as the home screen does from the config. */
    static void saveDataPrefs(String dataPath) {
        Hashtable<String, Object> prefs = new Hashtable<>();
        prefs.put(ApplicationMag.PREF_DATA_URL, BASE + dataPath);
        prefs.put(ApplicationMag.PREF_LOGO_DIR, BASE + "logos/");
        prefs.put(ApplicationMag.PREF_WAIT_DATA, 600L);
        ApplicationMag.getInstance().savePref(prefs);
    }

    /** Opens the channel list and waits until it shows its channels. */
    static TVsActivity openList() throws Exception {
        final TVsActivity activity = Robolectric.buildActivity(TVsActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.tv_list);
        waitFor(() -> list.getAdapter() != null);
        return activity;
    }

    /** Lays the grid out and returns the names it shows, in order. */
    static List<String> shownNames(Activity activity) {
        // Runs pending main-thread work, such as adapter updates, before laying out.
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.tv_list);
        // The grid is laid out by hand at 1000 × 5000 px. RecyclerView creates children only for
        // items inside that area, so names below it are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
        }
        return names;
    }

    /** The grid item that shows this channel name. */
    static View item(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.tv_list);
        // An unknown name gives index -1, and getChildAt then returns null.
        return list.getChildAt(shownNames(activity).indexOf(name));
    }
}
