/*
 * Shows the recording filter settings screen. The activity applies the stored theme and sets up
 * its own activity_recording_filter layout and the back-acting toolbar, and it adds no fragment
 * itself. The nested fragment keeps the filtering method switch enabled only while the enable
 * filter switch is on. It does this once when created and again after each click on the enable
 * switch.
 */
package polis.app.callrecorder.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.AppPreferences;

public class RecordingFilterActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recording_filter);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.recording_filter));
        setSupportActionBar(toolbar); // setup app bar like action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result on to super, which in the support library also forwards it to the
        // activity's fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Public and static so that it can be created from a layout or by the framework without the
     * activity instance.
     */
    public static class RecordingFilterPreferenceFragment extends PreferenceFragmentCompat {

        SwitchPreferenceCompat enableFilterPref;
        SwitchPreferenceCompat filteringMethodPref;
        private AppPreferences settings;

        /**
         * Makes the filtering method switch's enabled state match the checked state of the enable
         * filter switch. For example, an unchecked enable filter switch greys out the filtering
         * method switch.
         */
        private void syncFilteringMethod()
        {
            if(enableFilterPref.isChecked())
                filteringMethodPref.setEnabled(true);
            else
                filteringMethodPref.setEnabled(false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            settings = AppPreferences.getInstance();
            settings.init(getActivity());

            addPreferencesFromResource(R.xml.recording_filter_preferances);

            enableFilterPref = (SwitchPreferenceCompat)findPreference("enable_filter");
            filteringMethodPref = (SwitchPreferenceCompat)findPreference("filtering_method");

            // The click listener runs after the switch has toggled, so the sync reads the new
            // checked state.
            enableFilterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    syncFilteringMethod();
                    return true;
                }
            });

            // Sets the starting state from the stored enable filter value, because the listener
            // reacts only to later clicks.
            syncFilteringMethod();

        }

        /**
         * Required by PreferenceFragmentCompat, but empty because onCreate loads the XML.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {

        }

    }


}
