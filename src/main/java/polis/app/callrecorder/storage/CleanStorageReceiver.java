/*
 * Receives the storage cleanup broadcast. Each broadcast logs one line and starts a
 * RecordingCleaner, which checks the interval itself and works on its own thread, so onReceive
 * returns at once.
 */
package polis.app.callrecorder.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.AppLog;

/** Asynchronously deletes old records **/

public final class CleanStorageReceiver extends BroadcastReceiver {

    public static final Companion Companion = new Companion();
    private static String TAG = "CleanStorageReceiver";

    public static final String getTag() {
        return TAG;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.log(Companion.getTagOf(Companion), " Storage Broadcast");
        new RecordingCleaner(context).start();
    }

    /**
     * Only routes tag lookups back to the outer class's static TAG. Its constructor is private, so
     * the static Companion field is its only instance.
     */
    public static final class Companion {

        private final String readTag() {
            return CleanStorageReceiver.getTag();
        }

        public static final String getTagOf(Companion companion) {
            return companion.readTag();
        }

        private Companion() {
        }

    }
}
