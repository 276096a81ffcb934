/*
 * Robolectric tests for the channel grid screen, run against a local test server. Before each test
 * the data preferences point at a served JSON file, and after each test the server stops. The
 * tests cover the first fetch and the logo download service, reuse of the saved data file, error
 * display, the country spinner and the favourites set with its persistence.
 */
package com.eldavex.mycham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldavex.mycham.data.DownloadLogoSrv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    /**
     * Every channel in the served data, in the order the grid shows them with no filter applied.
     */
    static final List<String> ALL = Arrays.asList("Un HTTP", "Zwei RTSP", "Trois HEXT", "Four EXT",
            "Funf LOCAL", "Six MTTP", "Seven UDP", "Eight MTTP refused", "Neun LOCAL missing");

    @Before
    public void setUp() throws Exception {
        Support.startServer();
        Support.saveDataPrefs("wah/data_wah.json?dl=1");
    }

    @After
    public void tearDown() {
        Support.stopServer();
    }

    @Test
    public void openingFetchesDataShowsGridAndDownloadsLogos() throws Exception {
        TVsActivity activity = Support.openList();
        RecyclerView list = activity.findViewById(R.id.tv_list);
        // The grid lays the channels out in two columns.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(ALL, Support.shownNames(activity));
        // After the first fetch, the whole data is written to the saved file and a fetch time
        // above 0 is stored. The offline test below depends on that file.
        assertTrue(new File(activity.getFilesDir(), TVsActivity.SAVED_DATA_FILE).isFile());
        assertTrue(ApplicationMag.getInstance().getLong(ApplicationMag.PREF_LAST_FETCH_DATA, 0L) > 0);

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadLogoSrv.class.getName(), service.getComponent().getClassName());
        // One logo name is sent per channel, 9 in all, along with the logo base address.
        assertEquals(9, ((ArrayList<?>) service.getSerializableExtra("ICONS")).size());
        assertEquals(Support.BASE + "logos/", service.getStringExtra("url"));
        // No logo has been downloaded yet at this point, so the item shows the placeholder
        // drawable.
        assertEquals(R.drawable.ic_act_tvs, shadowOf(logo(activity, "Un HTTP")).getCreatedFromResId());

        // The service is driven by hand with start id 1. Its work finishes off the test thread, so
        // the files are polled for rather than checked at once.
        Robolectric.buildService(DownloadLogoSrv.class, service).create().startCommand(0, 1);
        final File one = DownloadLogoSrv.logoFile(activity, "one.png");
        final File two = DownloadLogoSrv.logoFile(activity, "two.png");
        Support.waitFor(() -> one.isFile() && two.isFile());
        // 87 bytes is the size of the served one.png, which shows the whole body was copied and
        // renamed into place.
        assertEquals(87, one.length());

        TVsActivity again = Support.openList();
        // A fresh open binds the stored file, and 20 is the width of the decoded bitmap instead of
        // the placeholder.
        assertEquals(20, ((BitmapDrawable) logo(again, "Un HTTP")).getBitmap().getWidth());
    }

    @Test
    public void secondOpenUsesSavedDataWithServerDown() throws Exception {
        Support.openList();
        // With the server gone, the second open can only list the channels from the saved data
        // file.
        Support.stopServer();
        assertEquals(ALL, Support.shownNames(Support.openList()));
    }

    @Test
    public void unreachableServerOrUnparsedDataShowsConnectionError() throws Exception {
        // First case: nothing answers. Second case: the JSON parses, but "tvs" is a number, not a
        // list.
        Support.stopServer();
        showsConnectionError();

        Support.startServer();
        try (FileWriter out = new FileWriter(new File(Support.root, "bad.json"))) {
            out.write("{\"countries\": [], \"tvs\": 7}");
        }
        Support.saveDataPrefs("bad.json");
        showsConnectionError();
    }

    private void showsConnectionError() throws Exception {
        final TVsActivity activity = Robolectric.buildActivity(TVsActivity.class).setup().get();
        final TextView msg = activity.findViewById(R.id.txt_msg_data);
        // Only the prefix is compared, so the message may carry more text after the connection
        // error string.
        Support.waitFor(() -> msg.getText().toString().startsWith(activity.getString(R.string.msg_error_connection)));
        // A failed load leaves the activity open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void countrySpinnerFiltersAndIsRemembered() throws Exception {
        final TVsActivity activity = Support.openList();
        Spinner spinner = activity.findViewById(R.id.sp_country);
        List<String> countries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            countries.add(spinner.getItemAtPosition(i).toString());
        }
        // "All" comes first and the countries follow, so position 2 is Germany.
        assertEquals(Arrays.asList("All", "France", "Germany", "United States"), countries);
        final List<String> germany = Arrays.asList("Zwei RTSP", "Funf LOCAL", "Neun LOCAL missing");
        spinner.setSelection(2);
        Support.waitFor(() -> Support.shownNames(activity).equals(germany));

        final TVsActivity again = Support.openList();
        // The chosen country is remembered across opens, and the filtered list comes back with it.
        assertEquals(2, ((Spinner) again.findViewById(R.id.sp_country)).getSelectedItemPosition());
        Support.waitFor(() -> Support.shownNames(again).equals(germany));
        ((Spinner) again.findViewById(R.id.sp_country)).setSelection(0);
        Support.waitFor(() -> Support.shownNames(again).equals(ALL));
    }

    @Test
    public void favouritesToggleAreKeptAndFilterTheList() throws Exception {
        final TVsActivity activity = Support.openList();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(ApplicationMag.PREF_USE_MX, true).commit();
        ((Spinner) activity.findViewById(R.id.sp_country)).setSelection(2);
        Support.waitFor(() -> Support.shownNames(activity).size() == 3);
        ImageView fav = Support.item(activity, "Zwei RTSP").findViewById(R.id.img_fav);
        assertEquals(R.drawable.ic_fav_off, shadowOf(fav.getDrawable()).getCreatedFromResId());
        fav.performClick();
        // The icon changes at once on click, before anything is saved.
        assertEquals(R.drawable.ic_fav_on, shadowOf(fav.getDrawable()).getCreatedFromResId());
        ((ImageView) Support.item(activity, "Funf LOCAL").findViewById(R.id.img_fav)).performClick();
        ((ImageView) Support.item(activity, "Funf LOCAL").findViewById(R.id.img_fav)).performClick();
        final File prefsFile = new File(activity.getDataDir(), "shared_prefs/com.eldavex.mycham_preferences.xml");
        // Funf LOCAL is clicked twice, on and then off, so only channel 2 stays; the wait ends
        // once the preferences file holds that entry.
        Support.waitFor(() -> prefsFile.isFile() && new String(Files.readAllBytes(prefsFile.toPath())).contains(">2<"));

        final TVsActivity again = Support.openList();
        assertEquals(2, ((Spinner) again.findViewById(R.id.sp_country)).getSelectedItemPosition());
        ((Spinner) again.findViewById(R.id.sp_country)).setSelection(1);
        // Position 1 is France, which has two channels.
        Support.waitFor(() -> Support.shownNames(again).size() == 2);
        assertEquals(Collections.singleton("2"), PreferenceManager.getDefaultSharedPreferences(again)
                .getStringSet("fav_set", null));
        // A set read back from the preferences, changed and saved, reaches the file too.
        ((ImageView) Support.item(again, "Un HTTP").findViewById(R.id.img_fav)).performClick();
        // Adding Un HTTP, id 1, to the set read back above must also reach the file.
        Support.waitFor(() -> new String(Files.readAllBytes(prefsFile.toPath())).contains(">1<"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(again).getBoolean(ApplicationMag.PREF_USE_MX, false));

        Button btnFav = again.findViewById(R.id.btn_fav);
        // The first click shows only the favourites, ids 1 and 2, and relabels the button. The
        // second click returns to the France filter that was still chosen and restores the label.
        btnFav.performClick();
        Support.waitFor(() -> Support.shownNames(again).equals(Arrays.asList("Un HTTP", "Zwei RTSP")));
        assertEquals(again.getString(R.string.all_chs), btnFav.getText().toString());
        btnFav.performClick();
        Support.waitFor(() -> Support.shownNames(again).equals(Arrays.asList("Un HTTP", "Trois HEXT")));
        assertEquals(again.getString(R.string.fav), btnFav.getText().toString());
    }

    /**
     * Looks up the logo drawable shown in the grid item whose name matches.
     */
    private static android.graphics.drawable.Drawable logo(TVsActivity activity, String name) {
        return ((ImageView) Support.item(activity, name).findViewById(R.id.img_logo)).getDrawable();
    }
}
