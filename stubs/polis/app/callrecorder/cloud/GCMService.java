package polis.app.callrecorder.cloud;

import android.content.Context;

import polis.app.callrecorder.AppLog;

/**
 * Stand-in for the cloud upload service (Dropbox, Google Drive), which needs sign-in and can't be
 * reached here. It logs each request and changes no record.
 */
public class GCMService {

    public static void uploadRecording(Context context, long recordId) {
        AppLog.log("GCMService", "Upload of recording " + recordId + " requested; no cloud store here");
    }

    public static void syncRecording(Context context, long recordId) {
        AppLog.log("GCMService", "Sync of recording " + recordId + " requested; no cloud store here");
    }
}
