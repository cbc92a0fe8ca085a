/*
 * Storage settings screen, built from R.xml.storage_preferances in onCreate rather than in
 * onCreatePreferences. It lets the user move recordings to a removable volume, toggle the no-media
 * marker, start an import or a one-off cleanup through NotificationHelper, and set the auto-delete
 * age in days. Each change of folder or marker calls back into StorageActivity so the statistics
 * fragment recounts. storageDirs is filled once from StorageUtils. It decides whether the
 * removable switch is enabled, and onStorageChoice takes its second entry as the removable volume.
 */
package polis.app.callrecorder.storage;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import polis.app.callrecorder.R;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.storage2.AppPreferences;

public class StoragePreferenceFragment extends PreferenceFragmentCompat implements StorageChoiceListener {

    private AppPreferences settings;
    private SwitchPreferenceCompat removableStoragePref;
    private ArrayList<String> storageDirs = new ArrayList<>();
    private SwitchPreferenceCompat autoDeletePref;

    /**
     * The preferences are loaded in onCreate instead, so nothing happens here.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    private void refreshStorage() {
        // The cast requires this fragment to be hosted by StorageActivity.
        StorageActivity storageActivity = (StorageActivity) getActivity();
        storageActivity.refreshStorageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppPreferences.getInstance();
        settings.init(getActivity());
        addPreferencesFromResource(R.xml.storage_preferances);
        removableStoragePref = (SwitchPreferenceCompat) findPreference("removable_storage");
        SwitchPreferenceCompat hideFromMediaPlayer = (SwitchPreferenceCompat) findPreference("hide_from_media_player");
        autoDeletePref = (SwitchPreferenceCompat) findPreference("auto_delete_recordings");

        storageDirs.addAll(StorageUtils.getStorageDirectories(getContext()));
        // The switch can only be used with at least two writable roots, because index 1 is taken
        // as the removable one.
        removableStoragePref.setEnabled(storageDirs.size() > 1);

        removableStoragePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean rerurnValue = false;
                // Turning the switch on returns false, so it stays off until the dialog's OK calls
                // onStorageChoice(true), which checks it. Turning it off resets to the default
                // folder, rewrites the no-media marker there and returns true to accept the
                // change.
                if (newValue.toString().contentEquals("true")) {
                    showRemovableStorageDialog();
                } else {
                    settings.resetRecordingPath();
                    settings.updateNoMediaFile(settings.getRecordingPath());
                    refreshStorage();
                    rerurnValue = true;
                }
                return rerurnValue;
            }
        });
        hideFromMediaPlayer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The click listener runs after the switch has already toggled its value.
                settings.updateNoMediaFile(settings.getRecordingPath());
                refreshStorage();
                return true;
            }
        });

        findPreference("import_recordings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // While an import is running, another tap does not start a second one.
                if (!NotificationHelper.isImporting()) {
                    NotificationHelper notificationHelper = NotificationHelper.getInstance();
                    notificationHelper.init(getContext());
                    notificationHelper.startImport(getContext());
                }
                return true;
            }
        });

        autoDeletePref = (SwitchPreferenceCompat) findPreference("auto_delete_recordings");
        // With an interval of 14, the summary reads the delete-automatically text followed by " >
        // 14".
        if (settings.getCleanStorageInterval() > 0)
            autoDeletePref.setSummary(getString(R.string.delete_automatically) + " > " + String.valueOf(settings.getCleanStorageInterval()));
        autoDeletePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the switch on accepts the change at once and asks for the number of
                // days; the dialog unchecks the switch again if no positive number is given.
                if (newValue.toString().contentEquals("true")) {
                    showAutoDeleteDialog();
                } else {
                    // 0 days disables the cleanup, as in the dialog.
                    settings.setCleanStorageInterval(0);
                    autoDeletePref.setSummary(StoragePreferenceFragment.this.getString(R.string.delete_automatically));
                }
                return true;
            }
        });

        findPreference("delete_old_recordings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Uses the same guard as import, for the one-off cleanup.
                if (!NotificationHelper.isCleaning()) {
                    NotificationHelper notificationHelper = NotificationHelper.getInstance();
                    notificationHelper.init(getContext());
                    notificationHelper.startCleanup(getContext());
                }
                return true;
            }
        });
    }

    private void showRemovableStorageDialog() {
        // Asks for confirmation with the deleted_recordings_if_uninstall message. OK goes to
        // onStorageChoice(true) and Cancel to onStorageChoice(false). Dismissing with Back or a
        // tap outside calls neither, so the switch stays off.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());

        String content = getContext().getString(R.string.deleted_recordings_if_uninstall);
        builder.setMessage(content)
                .setTitle(getContext().getString(R.string.use_removable_storage))
                .setCancelable(true)
                .setPositiveButton(getContext().getString(R.string.rateOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onStorageChoice(true);
                    }

                })

                .setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onStorageChoice(false);
                    }

                });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    private void showAutoDeleteDialog() {
        // Reads a number of days from a text field and stores it whatever it is, so empty input or
        // 0 stores 0.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setTitle(R.string.number_of_days);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View dialogView = inflater.inflate(R.layout.storage_set_clean_days_dialog, (ViewGroup) getView(), false);
        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text_input_clean_storage_deys);
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                int days = 0;
                if (!editText.getText().toString().equals("")) {
                    days = Integer.valueOf(editText.getText().toString());
                }
                // Only a positive count schedules the cleanup and shows it in the summary. Zero or
                // a negative number unchecks the switch, and either way the value is saved below.
                if (days > 0) {
                    autoDeletePref.setSummary(getString(R.string.delete_automatically) + " > " + String.valueOf(days));
                    StorageCleanup.scheduler.schedule(getContext());
                } else {
                    autoDeletePref.setChecked(false);
                }
                settings.setCleanStorageInterval(days);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoDeletePref.setChecked(false);
                dialog.cancel();
            }
        });
        // Back or a tap outside the dialog leaves the switch off as Cancel does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                autoDeletePref.setChecked(false);
            }
        });

        builder.show();
    }

    @Override
    public void onStorageChoice(boolean onExternal) {
        // With true, recordings go to a CallRecorder folder under storageDirs entry 1, and the
        // marker is written there before the path switches. With false, recordings return to the
        // default folder. Either way the statistics refresh, and entry 1 exists only when the
        // switch was enabled.
        if (onExternal) {
            removableStoragePref.setChecked(true);
            settings.updateNoMediaFile(storageDirs.get(1) + "/CallRecorder/");
            settings.setRecordingPath(storageDirs.get(1) + "/CallRecorder/");
        } else {
            settings.resetRecordingPath();
            settings.updateNoMediaFile(settings.getRecordingPath());
        }
        refreshStorage();
    }
}
