/*
 * Shows the media player settings screen. The activity picks the dark or default theme from stored
 * preferences, sets up a toolbar whose arrow acts like the back button, hides the shared layout's
 * ad view, and places a preference fragment in content_main. The fragment builds its switches from
 * XML and keeps the proximity sensor switch disabled while the external player switch is on, both
 * when it is created and after each change of that switch.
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

public class MediaPlayerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preferences singleton is initialised with the application context before isDarkTheme
        // is asked, and the theme is set before super.onCreate so that views created afterwards
        // use it.
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.player));
        setSupportActionBar(toolbar); // setup app bar like action bar
        // Because the navigation listener below calls onBackPressed, the up arrow behaves exactly
        // like the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The activity_general layout is shared by several settings screens, and this one hides
        // the ad view in it.
        findViewById(R.id.adView).setVisibility(View.GONE);

        // After a recreation the restored fragment is already in content_main.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.content_main, new MediaPlayerPreferenceFragment()).commit();
    }


    /**
     * A public static nested class, so the framework can create it again by itself after the
     * activity is recreated.
     */
    public static class MediaPlayerPreferenceFragment extends PreferenceFragmentCompat {

        SwitchPreferenceCompat externalPlayerPref;
        SwitchPreferenceCompat proximitySensorPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Preferences are loaded here in onCreate, which is why onCreatePreferences below is
            // empty.
            addPreferencesFromResource(R.xml.media_player_preferances);

            // The keys must match the ones in media_player_preferances, because the results are
            // cast and used without a check.
            externalPlayerPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("useExternalPlayer");
            proximitySensorPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("use_proximity_sensor");

            // if external player use enabled then disable internal proximity listener
            if (externalPlayerPref.isChecked()) {
                proximitySensorPref.setEnabled(false);
            }
            externalPlayerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The new value is the switch's Boolean state, compared through its string
                    // form. Turning the external player on passes true and greys out the proximity
                    // sensor switch, and turning it off enables that switch again.
                    if (o.toString().equals("true")) {
                        proximitySensorPref.setEnabled(false);
                    } else {
                        proximitySensorPref.setEnabled(true);
                    }
                    return true; // update the changed Preference
                }
            });
        }

        /**
         * Required by PreferenceFragmentCompat, but empty because onCreate already loads the XML.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {

        }
    }
}
