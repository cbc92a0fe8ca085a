/*
 * Deletes call recordings older than the configured number of days, removing both the audio file
 * and its database row. start launches the work on a new thread. deleteExpiredRecordings loads
 * every record, compares each call time with a cutoff date and skips locked records.
 */
package polis.app.callrecorder.storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.storage2.AppPreferences;
import polis.app.callrecorder.storage2.CallRecord;
import polis.app.callrecorder.storage2.CallRecordDatabase;

public class RecordingCleaner {
    private Context context;
    private List<CallRecord> recordings = new ArrayList<>();
    private AppPreferences settings;

    public RecordingCleaner(Context context) {
        this.context = context;
        this.settings = AppPreferences.getInstance();
        settings.init(context);
    }

    private void deleteExpiredRecordings() {
        Calendar deleteHistoryDate = Calendar.getInstance();
        // The cutoff is now minus the interval in days. With an interval of 30 on 31 March, the
        // cutoff is 1 March at the current time of day, and only calls strictly before it are
        // removed.
        deleteHistoryDate.add(Calendar.DAY_OF_MONTH, 0 - settings.getCleanStorageInterval());
        CallRecordDatabase callRecordDatabase = new CallRecordDatabase(context);
        recordings.clear();
        recordings.addAll(callRecordDatabase.getAllRecords());
        Calendar currentRecordingDate = Calendar.getInstance();

        for (int i = 0; i < recordings.size(); i++) {
            currentRecordingDate.setTimeInMillis(recordings.get(i).getCallTime());

            // A locked value of 0 lets the record be removed; any other value keeps it.
            if (currentRecordingDate.before(deleteHistoryDate) && recordings.get(i).getLocked() == 0) {
                try {
                    File f = new File(recordings.get(i).getFileName());
                    // The row is kept while its file could not be deleted.
                    if (f.delete() || !f.exists())
                        callRecordDatabase.deleteRecord(recordings.get(i));
                    AppLog.log("!!! Delete file: ", f.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.log("CleanStorage", e.toString());
                }
            }
        }
        callRecordDatabase.close();
    }

    public void start() {
        // An interval of 0 means cleanup is off, so no thread is started.
        if (settings.getCleanStorageInterval() != 0) {
            new Thread(new Runnable() {
                public void run() {
                    deleteExpiredRecordings();
                }
            }).start();
        }
    }
}
