package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v7.app.e;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.g;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.AppPreferences;

public class SettingsActivity extends e {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme must be set before super.onCreate to take effect.
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());
        if(settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.settings));
        a(toolbar); // setup app bar like action bar
        i().a(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.adView).setVisibility(View.GONE);

        g().a().a(R.id.content_main, new SettingsPreferenceFragment()).b();
    }

    /**
     * Shows the filter and cloud status as summaries and recreates the activity when the theme
     * switch changes.
     */
    public static class SettingsPreferenceFragment extends g {

        Preference recordingFilterPref;
        Preference cloudPref;
        AppPreferences settings;


        // shows filter and cloud status in the preference summaries
        @SuppressWarnings("deprecation")
        private void updateStatusSummaries()
        {
            if(settings.isFilterEnabled()) {
                recordingFilterPref.e(R.string.enabled);
            }
            else
                recordingFilterPref.a("");

            String statusSummary = "";
            // The trailing space separates the two names when both services are connected.
            if(settings.hasDropboxAccessToken())
                statusSummary+=a(R.string.dropbox)+" ";

            if(settings.isGoogleDriveConnected())
                statusSummary+=a(R.string.google_drive);
            // An empty string clears the summary when neither service is connected.
            cloudPref.a(statusSummary);
        }



        @Override
        public void a(Bundle savedInstanceState) {
            super.a(savedInstanceState);

            e(R.xml.settings_preferances);

            settings = AppPreferences.getInstance();
            // Settings must be initialised before updateStatusSummaries reads them.
            settings.init(k());

            //set theme change listener
            SwitchPreferenceCompat themePref = (SwitchPreferenceCompat) a("theme");
            themePref.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    // Both branches recreate, so either value reruns onCreate and applies the new
                    // theme.
                    if ((Boolean) newValue == true) {
                        m().recreate();

                    } else {
                        m().recreate();
                    }
                    return true;
                }
            });

            // Both must be looked up before updateStatusSummaries, which dereferences them.
            recordingFilterPref = a("recording_filter");
            cloudPref = a("cloud");

            updateStatusSummaries();

        }

        @Override
        public void a(Bundle bundle, String s) {

        }

        @Override
        public void v() {
            // Refreshes on resume so changes made in the filter or cloud screens show after
            // returning.
            super.v();
            updateStatusSummaries();
        }
    }


}
