/*
 * Turns a finished recording into a database row and marks it in AppPreferences as the last
 * successful recording. It then shows the per-call notification and flags the main list for
 * refresh. RecordingService calls it after the MediaRecorder and MP3 paths stop.
 */
package polis.app.callrecorder.service;

import android.content.Context;

import java.io.File;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.storage2.AppPreferences;
import polis.app.callrecorder.storage2.CallRecord;
import polis.app.callrecorder.storage2.CallRecordDatabase;

/**
 * Stores a finished recording and tells the user about it.
 */
public class RecordingSaver {

    public static void save(Context context, String contactName, String phoneNumber, long callDate, String path) {
        // File names look like yyyy_MM_dd_HH_mm_PhoneNumber_Direction.format, as the import reads them.
        String[] name = new File(path).getName().split("_");
        // For example, yyyy_MM_dd_HH_mm_5550100_In.mp3 splits into seven parts, and part 6,
        // "In.mp3", starts with In. A name with fewer than seven parts counts as Out.
        String direction = name.length > 6 && name[6].startsWith("In") ? "In" : "Out";

        CallRecordDatabase db = new CallRecordDatabase(context);
        // The returned record carries the id that the database assigned, which is stored just
        // below.
        CallRecord record = db.insertRecord(new CallRecord(contactName, phoneNumber, direction, callDate, 0, path, 0));
        db.close();

        AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(context);
        prefs.setLastRecordingId(record.getId());
        prefs.setLastRecordingSuccessful(true);

        NotificationHelper notificationHelper = NotificationHelper.getInstance();
        notificationHelper.init(context);
        notificationHelper.showCallNotification(context, record);
        // The list shows the new row the next time MainActivity resumes.
        MainActivity.requestRefresh();
    }
}
