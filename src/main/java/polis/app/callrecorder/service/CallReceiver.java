/*
 * Turns phone-state and outgoing-call broadcasts into starts and stops of RecordingService. The
 * number and direction persist in static fields between broadcasts, because OFFHOOK needs what an
 * earlier RINGING or NEW_OUTGOING_CALL supplied. Recording starts only when the stored switch is
 * on and FilterEntry.isFiltered accepts the number. IDLE always stops the service and clears the
 * kept state.
 */
package polis.app.callrecorder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import polis.app.callrecorder.filter.FilterEntry;
import polis.app.callrecorder.storage2.AppPreferences;

/**
 * Follows the phone state: the number comes with RINGING (incoming) or NEW_OUTGOING_CALL
 * (outgoing), OFFHOOK starts the recording service and IDLE stops it.
 */
public class CallReceiver extends BroadcastReceiver {

    // A new receiver object takes each broadcast, so the call in progress is kept here.
    private static String phoneNumber;
    /**
     * Holds In or Out, or null between calls.
     */
    private static String direction;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An outgoing call delivers its number before OFFHOOK; this broadcast does nothing else.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            direction = "Out";
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A null extra leaves any earlier number in place.
            if (number != null) phoneNumber = number;
            direction = "In";
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // A null or empty number becomes "hidden", for example after RINGING without a number,
            // and that value is what gets filtered and passed on.
            String number = phoneNumber == null || phoneNumber.isEmpty() ? "hidden" : phoneNumber;
            AppPreferences settings = AppPreferences.getInstance();
            settings.init(context);
            if (settings.isServiceStatus() && FilterEntry.isFiltered(context, number)) {
                // Direction falls back to Out when no earlier broadcast set it, so the service
                // always receives a non-null value.
                Intent service = new Intent(context, RecordingService.class)
                        .putExtra("phone_number", number)
                        .putExtra("direction", direction == null ? "Out" : direction);
                // From API 26 a start from the background must go through startForegroundService;
                // RecordingService then calls startForeground when its helper returns a
                // notification.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(service);
                } else {
                    context.startService(service);
                }
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // Stopping the service runs its onDestroy, which finishes and saves the recording.
            context.stopService(new Intent(context, RecordingService.class));
            phoneNumber = null;
            direction = null;
        }
    }
}
