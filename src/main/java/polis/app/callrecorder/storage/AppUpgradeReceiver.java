/*
 * Runs when this app's own package is replaced. It loads the stored preferences and, if the
 * cleanup interval in days is positive, schedules the storage cleanup again through
 * StorageCleanup.scheduler.
 */
package polis.app.callrecorder.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.storage2.AppPreferences;

public final class AppUpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            AppPreferences settings = AppPreferences.getInstance();
            settings.init(context);
            if (settings.getCleanStorageInterval() > 0)
                StorageCleanup.scheduler.schedule(context);
        }
    }
}
