/*
 * Drives the storage screen and the cleanup alarm against real files in the recording folder and
 * records in the call-record database. Files are written with recording(); the screen counts them,
 * import turns their names into records, and the auto-delete switch stores a day count and
 * schedules an alarm. A package-replaced broadcast schedules the alarm again only when a day count
 * is set. Import, cleaning and counting don't finish within the click, so each is waited on with
 * await().
 */
package polis.app.callrecorder.storage;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import polis.app.callrecorder.AppTest;
import polis.app.callrecorder.R;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.storage2.CallRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StorageTest extends AppTest {

    /**
     * Forty days before class load: 40*24*3600*1000 = 3,456,000,000 ms, more than the 30-day
     * interval used below. The L keeps the product in long, since it exceeds the int maximum of
     * 2,147,483,647.
     */
    private static final long OLD = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;

    /**
     * Writes the given number of zero bytes to the path recordingFile gives for the name, closing
     * the stream through try-with-resources.
     */
    private File recording(String name, int bytes) throws Exception {
        File file = recordingFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    private static String text(StorageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the next alarm scheduled on the shadow AlarmManager, or null when none is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm cleanupAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void storageScreenCountsHidesImportsAndCleans() throws Exception {
        recording("2020_03_01_10_15_5550100_In.wav", 1000);
        recording("2020_03_02_11_20_hidden_Out_lock.mp3", 1000);
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        await(() -> text(activity, R.id.text_sd_card_total_files_value).equals("2"));
        // Two files of 1000 bytes each are shown as "2.0 kB".
        assertEquals("2.0 kB", text(activity, R.id.text_sd_card_memory_occupied_value));
        File noMedia = new File(prefs.getRecordingPath(), ".nomedia");
        assertTrue(noMedia.exists());

        PreferenceFragmentCompat storage = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.storage_preferences);
        assertFalse(storage.findPreference("removable_storage").isEnabled());
        // The .nomedia file is present after setup; clicking hide_from_media_player removes it.
        storage.findPreference("hide_from_media_player").performClick();
        assertFalse(noMedia.exists());

        storage.findPreference("import_recordings").performClick();
        await(() -> !NotificationHelper.isImporting());
        // Import reads fields from the file names: the "_lock" file gives number "hidden", state
        // "Out" and locked 1 and comes first; the other gives "5550100" and "In".
        List<CallRecord> imported = allRecords();
        assertEquals(2, imported.size());
        assertEquals("hidden", imported.get(0).getPhoneNumber());
        assertEquals("Out", imported.get(0).getCallState());
        assertEquals(1, (int) imported.get(0).getLocked());
        assertEquals("5550100", imported.get(1).getPhoneNumber());
        assertEquals("In", imported.get(1).getCallState());

        SwitchPreferenceCompat autoDelete = (SwitchPreferenceCompat) storage.findPreference("auto_delete_recordings");
        // Switching auto-delete on opens a day-count dialog. Confirming 30 stores it, appends " >
        // 30" to the summary and schedules the cleanup alarm.
        autoDelete.performClick();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) days.findViewById(R.id.edit_text_input_clean_storage_deys)).setText("30");
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(30, prefs.getCleanStorageInterval());
        assertEquals(app.getString(R.string.delete_automatically) + " > 30", autoDelete.getSummary().toString());
        assertNotNull(cleanupAlarm());

        // With 30 days set, cleaning leaves only the locked "hidden" record.
        storage.findPreference("delete_old_recordings").performClick();
        await(() -> !NotificationHelper.isCleaning());
        assertEquals(1, allRecords().size());
        assertEquals("hidden", allRecords().get(0).getPhoneNumber());

        // A second click turns auto-delete off and resets the interval to 0.
        autoDelete.performClick();
        assertEquals(0, prefs.getCleanStorageInterval());
    }

    @Test
    public void autoDeleteWithNoDaysTurnsTheSwitchBackOff() {
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        PreferenceFragmentCompat storage = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.storage_preferences);
        SwitchPreferenceCompat autoDelete = (SwitchPreferenceCompat) storage.findPreference("auto_delete_recordings");
        autoDelete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(autoDelete.isChecked());
        assertEquals(0, prefs.getCleanStorageInterval());
        assertEquals(null, cleanupAlarm());
    }

    @Test
    public void upgradeArmsTheAlarmWhoseBroadcastCleansOldUnlockedRecordings() throws Exception {
        // Three records: an old unlocked one, an old one locked through updateRecord, and a
        // current one.
        File old = recording("old.wav", 10);
        insertRecord("5550100", "In", OLD, old.getAbsolutePath());
        CallRecord locked = insertRecord("5550101", "In", OLD, recording("locked.wav", 10).getAbsolutePath());
        locked.setLocked(1);
        new polis.app.callrecorder.storage2.CallRecordDatabase(app).updateRecord(locked);
        insertRecord("5550102", "In", System.currentTimeMillis(), recording("new.wav", 10).getAbsolutePath());

        // With the interval at 0 the broadcast schedules nothing; after setting 30 it schedules a
        // daily repeating alarm whose intent targets CleanStorageReceiver.
        app.sendBroadcast(new Intent("android.intent.action.MY_PACKAGE_REPLACED"));
        idle();
        assertEquals(null, cleanupAlarm());

        prefs.setCleanStorageInterval(30);
        app.sendBroadcast(new Intent("android.intent.action.MY_PACKAGE_REPLACED"));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = cleanupAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Intent clean = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CleanStorageReceiver.class.getName(), clean.getComponent().getClassName());

        // Sending the alarm's PendingIntent runs the cleanup, which removes the old unlocked
        // record and its file. The locked and current records remain, with 5550102 expected before
        // 5550101.
        alarm.operation.send();
        idle();
        await(() -> allRecords().size() == 2);
        assertFalse(old.exists());
        assertEquals("5550102", allRecords().get(0).getPhoneNumber());
        assertEquals("5550101", allRecords().get(1).getPhoneNumber());
    }
}
