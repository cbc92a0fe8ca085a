/*
 * Shows a confirmation dialog about disabling a notification and reports the user's choice to a
 * StorageChoiceListener. The caller builds it with an Activity, sets the listener, then calls
 * showDisableDialog.
 */
package polis.app.callrecorder.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import polis.app.callrecorder.R;
import polis.app.callrecorder.storage.StorageChoiceListener;

public class NotificationDialog {

    private Activity activity;
    /**
     * Set only through setListener and stays null until then.
     */
    private StorageChoiceListener listener;

    public NotificationDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * setListener must be called before either button is pressed, because both buttons call the
     * listener. Positive reports true and neutral reports false; cancelling the dialog reports
     * nothing.
     */
    public void showDisableDialog() {
        // The builder uses the activity both for its window and for its strings, so the activity
        // must still be running when the dialog is shown.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(activity.getString(R.string.android_can_stop_recording_if_this_notification_disabled))
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.rateOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        listener.onStorageChoice(true);
                    }
                })
                .setNeutralButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        listener.onStorageChoice(false);
                    }
                });
        dialog.create().show();
    }

    /**
     * May be called after showDisableDialog as long as it comes before a button press, because the
     * handlers read this field only when clicked.
     */
    public void setListener(StorageChoiceListener listener) {
        this.listener = listener;
    }
}
