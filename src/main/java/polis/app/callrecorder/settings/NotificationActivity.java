/*
 * Shows the notification settings screen inside the same themed toolbar layout as the other
 * settings activities. Its fragment makes the save-record question a premium feature: a change is
 * accepted only if isPoint or isPointHome is true, and otherwise the buy-premium screen opens.
 * That question is enabled only while the notification status switch is on, set first from the
 * stored setting and then after each change of the switch. When the recording notification switch
 * is turned off, a NotificationDialog is shown, and its answer comes back through onStorageChoice,
 * which sets that switch.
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
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.notification.NotificationDialog;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.storage.StorageChoiceListener;
import polis.app.callrecorder.storage2.AppPreferences;

public class NotificationActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.notifications));
        setSupportActionBar(toolbar); // setup app bar like action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.adView).setVisibility(View.GONE);

        // The fragment is added only on a fresh start. After a recreation the fragment manager
        // restores the old one, so adding another would put a second copy in content_main.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.content_main, new NotificationPreferenceFragment()).commit();
    }

    /**
     * Implements StorageChoiceListener so that it can be passed to NotificationDialog as the
     * listener for the user's choice.
     */
    public static class NotificationPreferenceFragment extends PreferenceFragmentCompat implements StorageChoiceListener {

        /**
         * Kept in a field because onStorageChoice must set it after the dialog answers.
         */
        SwitchPreferenceCompat recordingNotificationPref;
        private AppPreferences settings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Kept in a field so that the listeners below can check premium and notification
            // status.
            settings = AppPreferences.getInstance();
            settings.init(getActivity());

            addPreferencesFromResource(R.xml.notification_preferances);
            // The key is used exactly as spelled in notification_preferances, and findPreference
            // depends on that match.
            final Preference saveRecordQuestionPref = getPreferenceScreen().findPreference("saveReocrdQuestion");

            //this is premium only feature
            saveRecordQuestionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object objValue) {
                    // Returning false rejects the change, so the stored value and the switch stay
                    // as they were. For example, a user with neither isPoint nor isPointHome who
                    // flips the switch sees it unchanged while BuyPremiumActivity opens.
                    if (settings.isPoint() || settings.isPointHome())
                        return true;
                    else {
                        Intent buyPremium = new Intent(getActivity(), BuyPremiumActivity.class);
                        NotificationPreferenceFragment.this.startActivity(buyPremium);
                        return false;
                    }
                }
            });

            SwitchPreferenceCompat notificationStatusPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("notificationStatus");

            //notification choice
            recordingNotificationPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("recording_notification");
            recordingNotificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The click listener runs after the switch has already toggled, so an
                    // unchecked switch here means the user has just turned it off, and only then
                    // is the dialog shown.
                    if (!recordingNotificationPref.isChecked()) {
                        NotificationDialog notificationDialog = new NotificationDialog(getActivity());
                        notificationDialog.setListener(NotificationPreferenceFragment.this);
                        notificationDialog.showDisableDialog();
                    }
                    return true;
                }
            });


            notificationStatusPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object objValue) {

                    // NotificationHelper is initialised with the application context on every
                    // change of the status switch, whether the switch goes on or off.
                    NotificationHelper.getInstance().init(getActivity().getApplicationContext());
                    if (objValue.toString().equals("true")) {
                        saveRecordQuestionPref.setEnabled(true);
                    } else {
                        saveRecordQuestionPref.setEnabled(false);
                    }
                    return true;
                }
            });

            // The change listener reacts only to later changes, so the starting enabled state is
            // copied from the stored notification status.
            if (settings.isNotificationStatus()) {
                saveRecordQuestionPref.setEnabled(true);
            } else {
                saveRecordQuestionPref.setEnabled(false);
            }
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {

        }

        @Override
        public void onStorageChoice(boolean status) {
            // The dialog's status is inverted: true keeps the switch off, and false turns it back
            // on.
            recordingNotificationPref.setChecked(!status);
        }
    }

}
