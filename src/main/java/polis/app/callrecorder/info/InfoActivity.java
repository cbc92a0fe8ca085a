/*
 * Shows an information screen: a toolbar with a back arrow above a preference list that displays
 * the app's version name. When logging is enabled, it adds a LOG section with two actions. One
 * mails the log file from the external storage root, and the other deletes that file. The activity
 * applies the dark theme if it is set, then hosts the preference fragment in its content area.
 */
package polis.app.callrecorder.info;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.File;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.AppPreferences;

public class InfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView; otherwise the views
        // are inflated with the default theme.
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(this.getApplicationContext());
        if (settings.isDarkTheme()) {
            AppLog.info("InforActivity: ", "Set dark theme");
            this.setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.info));

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's navigation arrow acts as the back button and closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // PreferenceFragment is a framework fragment, so it goes through getFragmentManager rather
        // than the support manager. replace removes any fragment already in content_main.
        getFragmentManager().beginTransaction().replace(R.id.content_main, new InfoFragment()).commit();
    }

    public static class InfoFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.info_preferances);

            PackageManager manager = getActivity().getPackageManager();
            try {
                // Reads the version name of this package. If the lookup fails, the about summary
                // stays as defined in the XML.
                PackageInfo info = manager.getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
                Preference pref = getPreferenceScreen().findPreference("about");
                pref.setSummary(info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The LOG section and both actions exist only while log output is enabled.
            if (AppLog.LogConfig.isEnabled()) {
                PreferenceCategory cat = new PreferenceCategory(getActivity());
                cat.setTitle("LOG");
                getPreferenceScreen().addPreference(cat);

                Preference pref = new Preference(getActivity());
                pref.setTitle("Send LOG to developer");
                getPreferenceScreen().addPreference(pref);

                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // SENDTO with a mailto URI limits the chooser to email apps; the subject
                        // and body are fixed text.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "support@app.example", null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Call Recorder - LOG");
                        intent.putExtra(Intent.EXTRA_TEXT, "LOG file is attached");

                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                                "call_recorder.log");

                        AppLog.info("LOG", "Send email was pressed");
                        // When the log file does not exist, nothing is sent and no chooser opens,
                        // yet the click still counts as handled.
                        if (file.exists()) {
                            // The attachment is a plain file URI to the external storage path.
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            startActivity(Intent.createChooser(intent, "Send email..."));
                            AppLog.info("LOG", "started sending email");
                        }

                        return true;
                    }
                });

                pref = new Preference(getActivity());
                pref.setTitle("Clean Log file");
                getPreferenceScreen().addPreference(pref);
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                                "call_recorder.log");
                        if (file.exists()) {
                            try {
                                file.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Returns false, so the click is reported as not handled even after the
                        // file is removed.
                        return false;
                    }
                });
            }
        }
    }
}
