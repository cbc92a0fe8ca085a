package polis.app.callrecorder.storage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Arms the daily alarm whose broadcast reaches CleanStorageReceiver.
 */
public class StorageCleanup {

    /**
     * The one shared instance; the constructor is private.
     */
    public static final StorageCleanup scheduler = new StorageCleanup();

    private StorageCleanup() {
    }

    public void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling again
        // replaces the alarm instead of adding one.
        PendingIntent cleanIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, CleanStorageReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // First run a day from now, then about daily. RTC doesn't wake the device, and inexact
        // lets the system batch the alarm.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, cleanIntent);
    }
}
