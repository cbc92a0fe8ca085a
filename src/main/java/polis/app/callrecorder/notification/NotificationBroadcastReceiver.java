/*
 * Handles the broadcast with action notification_cancelled by resetting the counter kept in
 * AppPreferences; it ignores every other action.
 */
package polis.app.callrecorder.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.storage2.AppPreferences;

/**
 * Restarts the per-call notification counter when the group summary is swiped away.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is on the left, so a null action simply fails to match.
        if ("notification_cancelled".equals(intent.getAction())) {
            AppPreferences prefs = AppPreferences.getInstance();
            // A receiver can run with no activity alive, so the preferences singleton is
            // initialised here from the broadcast's context.
            prefs.init(context);
            prefs.resetNotificationCounter();
        }
    }
}
