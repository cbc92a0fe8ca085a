/*
 * Posts and cancels the app's notifications and runs two background jobs: rebuilding the
 * recordings database from audio files, and deleting old recordings, each with a progress
 * notification. One shared instance holds a NotificationManagerCompat that init creates, and every
 * notify or cancel goes through it, so init must run before the other instance methods. Fixed ids
 * separate the kinds: 1 recording, 2 error or troubleshoot, 3 group summary, 4 status, 5 import, 6
 * cleanup. Call notifications take ids from a counter in AppPreferences that dismissAll resets.
 * The static importing and cleaning flags are raised before a job's thread starts and lowered only
 * in its finishing step.
 */
package polis.app.callrecorder.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.storage.StorageUtils;
import polis.app.callrecorder.storage2.AppPreferences;
import polis.app.callrecorder.storage2.CallRecord;
import polis.app.callrecorder.storage2.CallRecordDatabase;
import polis.app.callrecorder.storage2.ContactImageLoader;

public class NotificationHelper {

    /**
     * Null until the first init; later init calls keep this first manager.
     */
    private NotificationManagerCompat notifier;
    private static NotificationHelper instance;
    /**
     * Volatile because worker threads, or a runnable on the UI thread, clear these flags while
     * other threads read them.
     */
    private static volatile boolean importing = false;
    private static volatile boolean cleaning = false;

    private NotificationHelper() {
    }

    /**
     * Lazy creation without synchronization; the instance lives as long as the process.
     */
    public static NotificationHelper getInstance() {
        if (instance == null)
            instance = new NotificationHelper();
        return instance;
    }

    /**
     * Adds one database row for each recognised audio file in the folder and updates progress
     * notification 5 for every entry, recognised or not. It runs on the import thread, so its file
     * and database work stays off the UI thread.
     */
    private void importFolder(final Context context, String folder, NotificationCompat.Builder builder) {
        CallRecordDatabase db = new CallRecordDatabase(context);
        ContactImageLoader contactImageLoader = new ContactImageLoader(context);
        String direction = "NotSet";

        File f = new File(folder);
        // Creating a missing folder makes it list as empty instead of failing.
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        int filesCount;
        // f.list() returns null when the folder cannot be read; the exception this causes sets the
        // count to 0, so the loop is skipped.
        try {
            filesCount = f.list().length;
        } catch (Exception e) {
            filesCount = 0;
        }

        for (int i = 0; i < filesCount; i++) {
            //File names look like: yyyy_MM_dd_HH_mm_PhoneNumber_DirectionString
            // optionally followed by one more part, which is stored as flag 1 in the record
            builder.setProgress(filesCount, i + 1, false);
            notifier.notify(5, builder.build());
            // After splitting on underscores, index 5 is the phone number and index 6 the
            // direction, and an eighth part marks the record as locked; names with any other part
            // count are skipped without a log entry.
            String[] name = f.list()[i].split("_");
            if ((name.length == 7) || (name.length == 8)) {
                // The same folder can appear twice in the import list, and this check keeps a file
                // from being inserted a second time.
                if (!db.hasRecordWithFileName(f.listFiles()[i].getName())) { //check duplicates
                    try {
                        // The calendar starts at the current time, and set replaces only year
                        // through minute, so the seconds and milliseconds of the stored call time
                        // come from the moment of import.
                        GregorianCalendar date = new GregorianCalendar();
                        // Calendar months count from 0, so a month part "03" becomes month index
                        // 2.
                        date.set(Integer.valueOf(name[0]), Integer.valueOf(name[1]) - 1, Integer.valueOf(name[2]), Integer.valueOf(name[3]), Integer.valueOf(name[4]));
                        Long callTime = date.getTimeInMillis();
                        String fileName = f.listFiles()[i].getAbsolutePath();
                        // A name that starts with neither Out nor In keeps NotSet.
                        direction = "NotSet";
                        if (name[6].startsWith("Out")) {
                            direction = "Out";
                        }
                        if (name[6].startsWith("In")) {
                            direction = "In";
                        }
                        // The contact name and the phone number both come from the whole sixth
                        // part.
                        String contactName = contactImageLoader.getContactName(name[5].substring(0, name[5].length()));
                        String phoneNumber = name[5].substring(0, name[5].length());
                        Integer locked = 0;
                        if (name.length == 8) {
                            locked = 1;
                        }
                        // The duration is stored as 0 because the file name carries none.
                        CallRecord record = new CallRecord(contactName, phoneNumber, direction, callTime, 0, fileName, locked);
                        db.insertRecord(record);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.log("CallRecNotification", e.toString());
                    }
                }
            }
        }
        db.close();
    }

    /**
     * Below API 21 the launcher icon replaces the given small icon.
     */
    private int pickIcon(int modernIcon) {
        if (Build.VERSION.SDK_INT < 21) {
            return R.drawable.ic_launcher;
        } else {
            return modernIcon;
        }
    }

    public static boolean isImporting() {
        return importing;
    }

    public static boolean isCleaning() {
        return cleaning;
    }

    /**
     * "notification_chanel" is the channel id that every builder in this class names, and on
     * Android 8 and later a notification posted to a missing channel is not shown, so init creates
     * the channel each time. Creating a channel again with an existing id does not reset the
     * user's settings for it.
     */
    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel nc = new NotificationChannel("notification_chanel", context.getString(R.string.app_name), importance);
            // A null pattern sets no vibration pattern on the channel.
            nc.setVibrationPattern(null);
            nm.createNotificationChannel(nc);
        }
    }

    /**
     * Serves as the delete intent of the group summary: dismissing the summary broadcasts
     * "notification_cancelled" to NotificationBroadcastReceiver. Request code 0 with
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent of this kind.
     */
    private PendingIntent cancelIntent(Context context) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("notification_cancelled");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    //region Recording notification

    public Notification recordingNotification(Context context, boolean flag) {
        // With flag true, posts the ongoing-recording notification as id 1 and returns it; with
        // flag false, removes it and returns null. From API 26 this runs whatever the preference
        // says, and otherwise null is returned and nothing changes.
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(context);
        Notification n = null;
        if (prefs.isRecordingNotification() || (Build.VERSION.SDK_INT >= 26)) {
            if (flag) {
                // Starting a recording clears error notification 2 left by an earlier failure.
                notifier.cancel(2); //cancel error notification
                n =
                        new NotificationCompat.Builder(context, "notification_chanel")
                                .setContentTitle(context.getString(R.string.call_is_recording_now))
                                .setSmallIcon(R.drawable.ic_rec_progress).build();
                notifier.notify(1, n);
            } else {
                notifier.cancel(1);
            }
        }
        return n;
    }

    //endregion Recording notification

    public void cancel(int id) {
        // Removes a notification by id, for example the counter id that KeepRecord receives.
        notifier.cancel(id);
    }

    /**
     * Must be called before any other instance method; the manager is created only once, but
     * channel creation runs on every call.
     */
    public void init(Context context) {
        if (notifier == null) {
            notifier = NotificationManagerCompat.from(context);
        }
        createChannel(context);
    }

    //region Error notifications

    public void showErrorNotification(final Context context, String tittle) {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(context);
        if (prefs.isNotificationStatus()) {
            // With status notifications on, every visible notification, including unanswered call
            // notifications and progress notifications, is cleared and the call counter restarts
            // before the error is posted.
            dismissAll(context); //clear previous notifications
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://help.example/recorder-setup/"));
        // The request code comes from the current time cast to int, so each error gets a distinct
        // pending intent instead of reusing an earlier one.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);

        NotificationCompat.Builder errorN =
                new NotificationCompat.Builder(context, "notification_chanel")
                        .setContentTitle(context.getString(R.string.error_during_recording))
                        .setContentText(tittle)
                        .setContentIntent(pIntent)
                        .setOnlyAlertOnce(true).setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= 21) {
            errorN.setSmallIcon(R.drawable.ic_error);
        } else {
            errorN.setSmallIcon(R.drawable.ic_launcher);
        }
        // Fixed id 2 replaces any earlier error instead of stacking, and setOnlyAlertOnce keeps
        // the replacement silent while the earlier one is still shown.
        notifier.notify(2, errorN.build());

    }

    //endregion

    //region Call notifications

    public void showCallNotification(Context context, CallRecord record) {
        // Posts one notification per finished call under the current counter value, then
        // increments the counter so the next call gets a new id; nothing is shown when status
        // notifications are off.
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(context);
        if (prefs.isNotificationStatus()) {
            ContactImageLoader contactImageLoader = new ContactImageLoader(context);
            String contactName = contactImageLoader.getContactName(record.getPhoneNumber());
            if (record.getPhoneNumber().equals("hidden")) {
                contactName = context.getString(R.string.hidden);
            } else if (contactName.equals("unknown")) {
                contactName = record.getPhoneNumber();
            }
            // FLAG_ONE_SHOT lets this pending intent fire only once.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, PasscodeActivity.class), PendingIntent.FLAG_ONE_SHOT);
            NotificationCompat.Builder newCall = new NotificationCompat.Builder(context, "notification_chanel")
                    .setSmallIcon(pickIcon(R.drawable.ic_rec))
                    .setContentTitle(contactName)
                    .setContentText(record.formatDuration(record.getDuration()))
                    .setLargeIcon(contactImageLoader.getContactIcon(record.getPhoneNumber())).setOnlyAlertOnce(true)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= 21) {
                // This group key matches the summary posted below, so from API 24 call
                // notifications are bundled under it.
                newCall.setGroup("notification_chanel");
            }

            if (prefs.isSaveRecordQuestion()) {
                String actionYes = "Yes";
                String actionNo = "No";
                Intent mainIntentNo;
                Intent mainIntentYes;
                PendingIntent resultPendingIntentYes, resultPendingIntentNo;
                mainIntentNo = new Intent(context, KeepRecord.class);
                mainIntentNo.putExtra("save_this_call", "no");
                mainIntentNo.putExtra("call_recording_id", record.getId());
                // Both intents carry the counter value read before the increment after notify,
                // which is exactly the id this notification is posted under. For example, with
                // counter 7 both intents carry 7, the notification is posted as 7, and the counter
                // becomes 8.
                mainIntentNo.putExtra("notification_id", prefs.getNotificationCounter());
                mainIntentNo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                mainIntentYes = new Intent(context, KeepRecord.class);
                mainIntentYes.putExtra("save_this_call", "yes");
                mainIntentYes.putExtra("call_recording_id", record.getId());
                mainIntentYes.putExtra("notification_id", prefs.getNotificationCounter());
                mainIntentYes.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Pending intents are matched by component, action and data but not by extras, so
                // the two KeepRecord intents need different request codes (time and time plus
                // one). With equal codes, the second call would return the first pending intent,
                // and both buttons would send the same answer.
                resultPendingIntentYes = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), mainIntentYes, 0);
                resultPendingIntentNo = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 1, mainIntentNo, 0);
                NotificationCompat.Action yesAction = new NotificationCompat.Action.Builder(R.drawable.ic_check_circle_black_24dp, actionYes, resultPendingIntentYes).build();
                NotificationCompat.Action noAction = new NotificationCompat.Action.Builder(R.drawable.ic_cancel_black_24dp, actionNo, resultPendingIntentNo).build();
                // No is added before Yes, so the buttons appear in that order. Swiping the
                // notification away fires the Yes intent, so a dismissed call is kept and uploaded
                // or synced as the settings say.
                newCall.setSubText(context.getString(R.string.save_the_call))
                        .addAction(noAction).addAction(yesAction)
                        .setDeleteIntent(resultPendingIntentYes);
            } else {
                // Without the save question, tapping the notification opens PasscodeActivity.
                newCall.setContentIntent(pIntent);
            }

            notifier.notify(prefs.getNotificationCounter(), newCall.build());
            prefs.incrementNotificationCounter();
            if (Build.VERSION.SDK_INT >= 24) {
                // The summary is reposted as id 3 after every call notification, and its delete
                // intent reaches NotificationBroadcastReceiver.
                NotificationCompat.Builder group =
                        new NotificationCompat.Builder(context, "notification_chanel")
                                .setContentTitle(context.getString(R.string.new_recordings))
                                .setDeleteIntent(cancelIntent(context))
                                .setSmallIcon(R.drawable.ic_notify_on)
                                .setContentIntent(pIntent)
                                .setGroup("notification_chanel")
                                .setAutoCancel(true).setOnlyAlertOnce(true).setGroupSummary(true);
                notifier.notify(3, group.build());
            }
        }
    }

    /**
     * Cancels every notification of the app, including progress and summary, and resets the
     * counter so call ids start over.
     */
    public void dismissAll(Context context) {
        notifier.cancelAll();
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(context);
        prefs.resetNotificationCounter();
    }

    /**
     * Matches showErrorNotification except for a fixed text and no setOnlyAlertOnce, so a repost
     * while one is shown can alert again.
     */
    public void showTroubleshootNotification(Context context) {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(context);
        if (prefs.isNotificationStatus()) {
            dismissAll(context); //clear previous notifications
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://help.example/recorder-setup/"));
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);

        NotificationCompat.Builder errorN =
                new NotificationCompat.Builder(context, "notification_chanel")
                        .setContentTitle(context.getString(R.string.error_during_recording))
                        .setContentText(context.getString(R.string.tap_here_to_troubleshoot))
                        .setContentIntent(pIntent)
                        .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= 21) {
            errorN.setSmallIcon(R.drawable.ic_error);
        } else {
            errorN.setSmallIcon(R.drawable.ic_launcher);
        }
        notifier.notify(2, errorN.build());
    }

    /**
     * Shows the service state as id 4, replacing the previous one, and does nothing when status
     * notifications are off; FLAG_UPDATE_CURRENT refreshes any existing pending intent.
     */
    public void showStatusNotification(Context context) {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(context);
        if (prefs.isNotificationStatus()) {
            PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, PasscodeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder statusChanged = new NotificationCompat.Builder(context, "notification_chanel")
                    .setContentIntent(pIntent)
                    .setAutoCancel(true);
            if (prefs.isServiceStatus()) {
                statusChanged.setSmallIcon(R.drawable.ic_notify_on)
                        .setContentTitle(context.getString(R.string.enabled))
                        .setContentText(context.getString(R.string.start_recording_details));
            } else {
                statusChanged.setSmallIcon(R.drawable.ic_notify_off)
                        .setContentTitle(context.getString(R.string.disabled))
                        .setContentText(context.getString(R.string.stop_recording_details));
            }
            notifier.notify(4, statusChanged.build());
        }

    }

    //endregion

    //region Import methods

    public void startImport(final Context context) {
        // Set before the thread starts, so a poll right after this call already sees an import
        // running; each finishing branch below clears it.
        importing = true;
        CallRecordDatabase db = new CallRecordDatabase(context);
        // The tables are recreated on the calling thread before any folder is scanned, so the rows
        // that follow come from the files found.
        db.recreateTables();
        db.close();
        final ArrayList<String> folder = new ArrayList<>();
        // Each storage directory plus the primary external storage; if one place is listed twice,
        // the duplicate check in importFolder skips its files the second time.
        for (String aSd : StorageUtils.getStorageDirectories(context)) {
            folder.add(aSd + "/CallRecorder");
        }
        folder.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder/");

        // One builder is shared by all folders, so progress restarts at each folder with that
        // folder's file count.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_chanel");
        builder.setContentTitle(context.getString(R.string.import_recordings))
                .setSmallIcon(pickIcon(android.R.drawable.ic_popup_sync)).setVibrate(null);

        Thread importProcess = new Thread(new Runnable() {
            public void run() {
                for (String aFolder : folder) {
                    AppLog.log("CallRecNotification", "FolderName = " + aFolder);
                    importFolder(context, aFolder, builder);
                }
                builder.setContentText(context.getString(R.string.finished))
                        .setProgress(0, 0, false);
                builder.setSmallIcon(pickIcon(R.drawable.ic_sync));
                notifier.notify(5, builder.build());
                AppLog.log("CallRecNotification", "isRunning = " + String.valueOf(MainActivity.isAlive()));
                // When MainActivity is alive, the finished notification is removed and the list
                // refreshed: on the UI thread if the context is that activity, otherwise through
                // requestRefresh. In the first case importing stays true until the fragment is
                // shown.
                if (MainActivity.isAlive()) {
                    notifier.cancel(5);
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                ((MainActivity) context).showRecordingsFragment();
                                AppLog.log("CallRecNotification", "update MainActivity view");
                                importing = false;
                            }
                        });
                    } else {
                        MainActivity.requestRefresh();
                        AppLog.log("CallRecNotification", "update MainActifity UI after resume");
                        importing = false;
                    }
                } else {
                    // When MainActivity is not running, the finished notification stays and
                    // tapping it opens MainActivity.
                    Intent importMainIntent = new Intent(context, MainActivity.class);
                    PendingIntent pendingIntentMainActivity = PendingIntent.getActivity(context, 0, importMainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntentMainActivity);
                    notifier.notify(5, builder.build());
                    importing = false;
                }
            }
        });
        importProcess.start();
    }

    //endregion

    public void startCleanup(final Context context) {
        final AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(context);
        // An interval of 0 turns cleanup off; the flag and notifications stay untouched.
        if (prefs.getCleanStorageInterval() != 0) {
            cleaning = true;
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_chanel");
            builder.setContentTitle(context.getString(R.string.cleaning)).setSmallIcon(android.R.drawable.ic_popup_sync).setVibrate(null);
            Thread cleanProcess = new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<CallRecord> allRecords = new ArrayList<>();
                    Calendar checkDate = Calendar.getInstance();
                    // The interval is negated to move the calendar back. For example, with
                    // interval 30, checkDate is 30 days before now, so a call from 31 days ago is
                    // deleted unless locked, and one from 29 days ago is kept.
                    int cleanStorageInterval = 0 - prefs.getCleanStorageInterval();
                    checkDate.add(Calendar.DATE, cleanStorageInterval);
                    CallRecordDatabase db = new CallRecordDatabase(context);
                    allRecords.clear();
                    // All records are read once, so records added while the loop runs are not
                    // examined.
                    allRecords.addAll(db.getAllRecords());
                    Calendar localTime = Calendar.getInstance();
                    for (int i = 0; i < allRecords.size(); i++) {
                        builder.setProgress(allRecords.size(), i + 1, false);
                        // Progress notification 6 is updated for each record, including those that
                        // are kept.
                        notifier.notify(6, builder.build());
                        localTime.setTimeInMillis(allRecords.get(i).getCallTime());
                        if (localTime.before(checkDate)) { //if the call is older than the selected interval, delete it
                            // Locked records, such as imports whose name had an eighth part, are
                            // never deleted, however old they are.
                            if (allRecords.get(i).getLocked() == 0) {
                                try {
                                    File f = new File(allRecords.get(i).getFileName());
                                    // The row is kept while its file could not be deleted, and an
                                    // exception skips the row delete for that record only.
                                    if (f.delete() || !f.exists())
                                        db.deleteRecord(allRecords.get(i));
                                    // This line is logged even when the file could not be deleted
                                    // and the row was kept.
                                    AppLog.log("CallRecNotification", "!!! Delete file: " + f.getName());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppLog.log("CallRecNotification", e.toString());
                                }
                            }
                        }
                    }
                    db.close();
                    builder.setContentText(context.getString(R.string.finished))
                            .setProgress(0, 0, false);
                    builder.setSmallIcon(pickIcon(R.drawable.ic_sync));
                    notifier.notify(6, builder.build());
                    AppLog.log("CallRecNotification", "isRunning = " + String.valueOf(MainActivity.isAlive()));
                    // Same finishing steps as the import, using id 6 and the cleaning flag.
                    if (MainActivity.isAlive()) {
                        notifier.cancel(6);
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    ((MainActivity) context).showRecordingsFragment();
                                    AppLog.log("CallRecNotification", "update MainActivity view");
                                    cleaning = false;
                                }
                            });
                        } else {
                            MainActivity.requestRefresh();
                            AppLog.log("CallRecNotification", "update MainActifity UI after resume");
                            cleaning = false;
                        }
                    } else {
                        Intent importMainIntent = new Intent(context, MainActivity.class);
                        PendingIntent pendingIntentMainActivity = PendingIntent.getActivity(context, 0, importMainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(pendingIntentMainActivity);
                        notifier.notify(6, builder.build());
                        cleaning = false;
                    }

                }
            });
            cleanProcess.start();
        }
    }

}
