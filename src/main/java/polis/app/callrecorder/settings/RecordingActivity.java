/*
 * Shows the recording settings screen using the framework preference classes. The fragment ties
 * the file format list to the recording method: "media" and "audio" each use their own entry
 * arrays, and when the current format is missing from the new list the first entry is chosen.
 * Below API 20 the list summaries are written by hand from the display entries and refreshed by
 * change listeners. Below API 18 the recording method choice is removed from its screen. The two
 * delay fields reject empty text or a lone "." and show the accepted text as their summary.
 */
package polis.app.callrecorder.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.AppPreferences;

public class RecordingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.recording));
        setSupportActionBar(toolbar); // setup app bar like action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.adView).setVisibility(View.GONE);

        // This is the framework fragment manager, not the support one, to match
        // PreferenceFragment. Replace puts a new fragment into content_main on every onCreate,
        // including after a recreation.
        getFragmentManager().beginTransaction().replace(R.id.content_main,
                new RecordingPreferenceFragment()).commit();

    }


    /**
     * Extends the framework PreferenceFragment instead of PreferenceFragmentCompat, so it uses the
     * android.preference types throughout.
     */
    public static class RecordingPreferenceFragment extends PreferenceFragment {

        private ListPreference fileFormatPref;
        private ListPreference audioSourcePref;
        private ListPreference recordingMethodPref;
        private AppPreferences settings;

        // helper method to update the file format choices for the selected recording method
        private void updateFormatOptions(String selectedRecordingMethod) {
            // A method value other than "media" or "audio" leaves the format entries as they are,
            // and only the summaries are updated.
            switch (selectedRecordingMethod) {
                case "media":
                    fileFormatPref.setEntries(R.array.fileMediaFormat);
                    fileFormatPref.setEntryValues(R.array.fileMediaFormatValues);
                    // getEntry is null when the current value is not among the new entry values.
                    // setValueIndex(0) then selects and stores the first format. For example,
                    // switching methods while the stored format exists only in the other list
                    // makes the first entry of the new list the format.
                    if (fileFormatPref.getEntry() == null)
                        fileFormatPref.setValueIndex(0);
                    break;
                case "audio":
                    fileFormatPref.setEntries(R.array.fileAudioFormat);
                    fileFormatPref.setEntryValues(R.array.fileAudioFormatValues);
                    if (fileFormatPref.getEntry() == null)
                        fileFormatPref.setValueIndex(0);
                    break;
            }
            // Summaries are updated after the entries are replaced, so the file format index is
            // looked up in the new array.
            updateSummaries(selectedRecordingMethod);
        }

        /**
         * Helper method to update summaries in new Preferences screen
         */
        private void updateSummaries(String selectedRecordingMethod) { //UI summaries
            // Each summary is the display entry at the index of its value. For the recording
            // method the value passed in is used instead of a stored one, because when a change
            // listener calls this the new value has not been saved yet.
            if (Build.VERSION.SDK_INT < 20) {
                int recordPrefIndex = recordingMethodPref.findIndexOfValue(selectedRecordingMethod);
                CharSequence[] prefEntriesArr = recordingMethodPref.getEntries();
                recordingMethodPref.setSummary(prefEntriesArr[recordPrefIndex]);

                int fileFormatIndex = fileFormatPref.findIndexOfValue(settings.getFileFormat());
                CharSequence[] fileFormatArr = fileFormatPref.getEntries();
                fileFormatPref.setSummary(fileFormatArr[fileFormatIndex]);

                int audioSourceIndex = audioSourcePref.findIndexOfValue(settings.getAudioSource());
                CharSequence[] audioSourceArr = audioSourcePref.getEntries();
                audioSourcePref.setSummary(audioSourceArr[audioSourceIndex]);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            settings = AppPreferences.getInstance();
            settings.init(getActivity());


            addPreferencesFromResource(R.xml.recording_preferances);

            recordingMethodPref = (ListPreference) findPreference("recording_method");
            fileFormatPref = (ListPreference) findPreference("fileFormat");
            audioSourcePref = (ListPreference) findPreference("audioSource");

            // The format list is set up from the stored method before the change listener is
            // attached, so the screen opens with the matching choices.
            updateFormatOptions(settings.getRecordingMethod());

            // Below API 18 the recording method preference is removed from the screen. The field
            // still refers to it, and the format list built above stays in place.
            if (Build.VERSION.SDK_INT < 18) {
                PreferenceScreen removePrefs = (PreferenceScreen) findPreference("recording_method_pref_screen");
                removePrefs.removePreference(recordingMethodPref);
            }

            recordingMethodPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is passed on because the preference saves its new value only after
                    // this returns true.
                    updateFormatOptions(newValue.toString());
                    return true;
                }
            });

            if (Build.VERSION.SDK_INT < 20) {
                audioSourcePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The summary shows the display entry for the chosen value, because below
                        // API 20 the list does not show it by itself here.
                        int prefIndex = ((ListPreference) preference).findIndexOfValue(newValue.toString());
                        preference.setSummary(((ListPreference) preference).getEntries()[prefIndex]);
                        return true;
                    }
                });

                fileFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int prefIndex = ((ListPreference) preference).findIndexOfValue(newValue.toString());
                        preference.setSummary(((ListPreference) preference).getEntries()[prefIndex]);
                        return true;
                    }
                });
            }

            EditTextPreference inputCallRecordingDelay = (EditTextPreference) findPreference("in_call_delay");
            // The summary starts as the stored delay text and then follows each accepted edit.
            inputCallRecordingDelay.setSummary(inputCallRecordingDelay.getText());
            inputCallRecordingDelay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean acceptedChange = false;
                    // Empty text and a lone "." are rejected, while anything else, such as "2" or
                    // "1.5", is accepted and shown as the summary. When the method returns false,
                    // the old text and summary stay.
                    if (newValue.toString().length() > 0 && !newValue.toString().contentEquals(".")) {
                        acceptedChange = true;
                        preference.setSummary(newValue.toString());
                    }
                    return acceptedChange;
                }
            });

            // Works the same way as the incoming call delay, but for the out_call_delay key.
            EditTextPreference outputCallRecordingDelay = (EditTextPreference) findPreference("out_call_delay");
            outputCallRecordingDelay.setSummary(outputCallRecordingDelay.getText());
            outputCallRecordingDelay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean acceptedChange = false;
                    if (newValue.toString().length() > 0 && !newValue.toString().contentEquals(".")) {
                        acceptedChange = true;
                        preference.setSummary(newValue.toString());
                    }
                    return acceptedChange;
                }
            });

        }

    }

}
