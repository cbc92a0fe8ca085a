/*
 * Shows the main settings screen. The activity picks the theme from stored preferences before
 * super.onCreate, and the fragment recreates the activity on any change of the theme switch, so
 * the new theme is applied in a fresh onCreate. The summaries of the recording filter and cloud
 * entries show whether filtering is on and which cloud services are linked. They are filled when
 * the fragment is created and again on each onResume, so they reflect changes made on other
 * screens.
 */
package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.AppPreferences;

public class SettingsActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());
        if(settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.settings));
        setSupportActionBar(toolbar); // setup app bar like action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.adView).setVisibility(View.GONE);

        // The fragment is added only on a fresh start, because after the theme-driven recreate the
        // fragment manager restores the existing one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.content_main, new SettingsPreferenceFragment()).commit();
    }

    public static class SettingsPreferenceFragment extends PreferenceFragmentCompat {

        Preference recordingFilterPref;
        Preference cloudPref;
        AppPreferences settings;


        // shows filter and cloud status in the preference summaries
        @SuppressWarnings("deprecation")
        private void updateStatusSummaries()
        {
            // A filter that is on shows the "enabled" string, and one that is off shows an empty
            // summary.
            if(settings.isFilterEnabled()) {
                recordingFilterPref.setSummary(R.string.enabled);
            }
            else
                recordingFilterPref.setSummary("");

            // The summary is built from the linked services in order. With both linked it reads
            // the Dropbox name, a space, then the Google Drive name. With only Dropbox it is that
            // name plus a trailing space, and with neither it is empty.
            String statusSummary = "";
            if(settings.hasDropboxAccessToken())
                statusSummary+=getString(R.string.dropbox)+" ";

            if(settings.isGoogleDriveConnected())
                statusSummary+=getString(R.string.google_drive);
            cloudPref.setSummary(statusSummary);
        }



        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Unlike the other fragments, the preferences are loaded before the settings singleton
            // is initialised. Both happen before the lookups and the first summary update.
            addPreferencesFromResource(R.xml.settings_preferances);

            settings = AppPreferences.getInstance();
            settings.init(getContext());

            //set theme change listener
            SwitchPreferenceCompat themePref = (SwitchPreferenceCompat) findPreference("theme");
            themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Both branches recreate the activity. recreate schedules the relaunch, so
                    // this method first returns true and the switch saves its value before
                    // onCreate runs again and picks the theme.
                    if ((Boolean) newValue == true) {
                        getActivity().recreate();

                    } else {
                        getActivity().recreate();
                    }
                    return true;
                }
            });

            recordingFilterPref = findPreference("recording_filter");
            cloudPref = findPreference("cloud");

            // The first fill of the summaries, before the fragment is shown.
            updateStatusSummaries();

        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {

        }

        @Override
        public void onResume() {
            super.onResume();
            // The summaries are refreshed on every resume, such as after returning from the filter
            // or cloud screens, because the fragment itself does not watch those settings.
            updateStatusSummaries();
        }
    }


}
