/*
 * Holds the settings screen, which puts a PreferenceFragment filled from the preferences XML
 * resource into the activity's content area.
 */
package com.eldavex.mycham;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings kept in the default shared preferences: prf_MX (ApplicationMag.PREF_USE_MX), play
 * channels with MX Player.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager, so the fragment
        // is added only on a first creation; without this check a rotation would stack a second
        // copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
