/*
 * Keeps the app's settings in two SharedPreferences stores behind one process-wide instance: the
 * private "CALLRECORDER" store, written through one shared editor, and the default preference
 * store, which is only read here. init must run before any other method, because every accessor
 * goes through the fields it sets. Each setter calls commit, which writes synchronously, so the
 * value is on disk when the setter returns. A few setters open the
 * "polis.app.callrecorder_preferences" store with a fresh editor. getRecordingPath,
 * resetRecordingPath and updateNoMediaFile tie the stored "path" to a folder on external storage
 * and its .nomedia marker.
 */
package polis.app.callrecorder.storage2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import polis.app.callrecorder.AppLog;

public class AppPreferences {
    private static AppPreferences instance;
    /**
     * Context passed to init; the setters that write "polis.app.callrecorder_preferences", and
     * getRecordingPath's fallback, open that store through it on demand.
     */
    private Context context;

    /**
     * One editor shared by every setter that writes the CALLRECORDER store; each of them commits
     * straight after its put or remove.
     */
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences callRecorderPrefs;
    private SharedPreferences defaultPrefs;

    private AppPreferences() {
    }

    /**
     * Creates the instance on first call without a Context, so the object cannot be used until
     * init has been called once.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    public boolean isGoogleDriveConnected() {
        return callRecorderPrefs.getBoolean("google_drive_connected", false);
    }

    public boolean isGoogleDriveWifiOnly() {
        return defaultPrefs.getBoolean("google_drive_wifi_only", true);
    }

    public boolean isGoogleDriveDeleteUploaded() {
        return defaultPrefs.getBoolean("google_drive_delete_uploaded_records", false);
    }

    public String getGoogleDriveFolderId() {
        return callRecorderPrefs.getString("google_drive_folder_id", null);
    }

    public boolean isDropboxWifiOnly() {
        return defaultPrefs.getBoolean("dropbox_wifi_only", true);
    }

    public boolean isDropboxDeleteUploaded() {
        return defaultPrefs.getBoolean("dropbox_delete_uploaded_records", false);
    }

    public String getDropboxAccessToken() {
        return callRecorderPrefs.getString("dropbox_access_token", null);
    }

    public boolean hasDropboxAccessToken() {
        return callRecorderPrefs.getString("dropbox_access_token", null) != null;
    }

    /**
     * Removes the key from the CALLRECORDER store, the same store getDropboxAccessToken and
     * hasDropboxAccessToken read.
     */
    public void clearDropboxAccessToken() {
        prefsEditor.remove("dropbox_access_token");
        prefsEditor.commit();
    }

    public boolean isFilterEnabled() {
        return defaultPrefs.getBoolean("enable_filter", false);
    }

    public boolean isFilteringMethod() {
        return defaultPrefs.getBoolean("filtering_method", false);
    }

    /**
     * Returns the stored folder when it can be written, otherwise the default folder under
     * external storage. Example: a stored folder on storage that has been removed fails canWrite,
     * so the path is reset to the external root plus "/CallRecorder/", the .nomedia rule is
     * applied there, "removable_storage" is set false, and that default is returned.
     */
    public String getRecordingPath() {
        File extDir = Environment.getExternalStorageDirectory();
        String path;

        // With no "path" stored, the default is the same folder the reset writes; a folder that
        // does not exist yet also fails canWrite and takes the reset branch, which creates it.
        if (new File(callRecorderPrefs.getString("path", extDir.getAbsolutePath() + "/CallRecorder/")).canWrite()) {
            path = callRecorderPrefs.getString("path", extDir.getAbsolutePath() + "/CallRecorder/");
        } else {
            // Must run before the re-read below, because it stores the default path that the
            // getString call then returns.
            resetRecordingPath();

            // "removable_storage" lives in the "polis.app.callrecorder_preferences" store, not
            // CALLRECORDER, so it is cleared with its own editor instead of prefsEditor.
            SharedPreferences mSharedPreferences = context.getSharedPreferences("polis.app.callrecorder_preferences", android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor mPrefsEditor = mSharedPreferences.edit();
            mPrefsEditor.putBoolean("removable_storage", false);
            mPrefsEditor.commit();

            path = callRecorderPrefs.getString("path", extDir.getAbsolutePath() + "/CallRecorder/");
        }
        return path;
    }

    /**
     * Creates the default folder and applies the .nomedia rule before storing the path; mkdir
     * makes only the last level, so this relies on the external storage root already existing.
     */
    public void resetRecordingPath() {
        File extDir = Environment.getExternalStorageDirectory();
        updateNoMediaFile(extDir.getAbsolutePath() + "/CallRecorder/");

        prefsEditor.putString("path", extDir.getAbsolutePath() + "/CallRecorder/");
        prefsEditor.commit();
    }

    public boolean isHideFromMediaPlayer() {
        return defaultPrefs.getBoolean("hide_from_media_player", true);
    }

    public int getCleanStorageInterval() {
        return callRecorderPrefs.getInt("clean_storage_interval", 0);
    }

    public boolean isUseProximitySensor() {
        return defaultPrefs.getBoolean("use_proximity_sensor", false);
    }

    public void setPlayerYCoordinate(float yCoordinate) {
        prefsEditor.putFloat("player_y_coordinate", yCoordinate);
        prefsEditor.commit();
    }

    public void setRunCount(int runCount) {
        prefsEditor.putInt("RunCount", runCount);
        prefsEditor.commit();
    }

    public void setLastRecordingId(long lastID) {
        prefsEditor.putLong("last_recording_ID", lastID);
        prefsEditor.commit();
    }

    /**
     * Must be called before any getter or setter, since it binds both stores and the shared
     * editor; calling it again rebinds all four fields to the new context.
     */
    public void init(Context context) {
        callRecorderPrefs = context.getSharedPreferences("CALLRECORDER", Context.MODE_PRIVATE);
        prefsEditor = callRecorderPrefs.edit();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    /**
     * Writes to the "polis.app.callrecorder_preferences" store with a new editor;
     * getRecordingMethod reads the same key from defaultPrefs and falls back to "media".
     */
    public void setRecordingMethod(String method) {
        SharedPreferences mDefaultPrefs = context.getSharedPreferences("polis.app.callrecorder_preferences", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor mDefaultPrefsEditor = mDefaultPrefs.edit();
        mDefaultPrefsEditor.putString("recording_method", method);
        mDefaultPrefsEditor.commit();
    }

    public void setServiceStatus(boolean status) {
        prefsEditor.putBoolean("serviceStatus", status);
        prefsEditor.commit();
    }

    /**
     * Goes through getRecordingPath, so an unwritable stored folder is first reset to the default
     * before its .nomedia file is updated.
     */
    public void refreshNoMediaFile() {
        updateNoMediaFile(getRecordingPath());
    }

    public void setPasscodeDeleteCount(int count) {
        prefsEditor.putInt("passcode_delete_count", count);
        prefsEditor.commit();
    }

    /**
     * Same store and pattern as setRecordingMethod; getFileFormat reads "fileFormat" from
     * defaultPrefs with "3gp" as its default, and setAudioSource below pairs with getAudioSource
     * the same way, default "line".
     */
    public void setFileFormat(String format) {
        SharedPreferences mDefaultPrefs = context.getSharedPreferences("polis.app.callrecorder_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor mDefaultPrefsEditor = mDefaultPrefs.edit();
        mDefaultPrefsEditor.putString("fileFormat", format);
        mDefaultPrefsEditor.commit();
    }

    public void setFirstRun(boolean isFirstRun) {
        prefsEditor.putBoolean("isFirstRun", isFirstRun);
        prefsEditor.commit();
    }

    public void setCleanStorageInterval(int interval) {
        prefsEditor.putInt("clean_storage_interval", interval);
        prefsEditor.commit();
    }

    public void setAudioSource(String source) {
        SharedPreferences mDefaultPrefs = context.getSharedPreferences("polis.app.callrecorder_preferences", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor mDefaultPrefsEditor = mDefaultPrefs.edit();
        mDefaultPrefsEditor.putString("audioSource", source);
        mDefaultPrefsEditor.commit();
    }

    /**
     * Logs the new state before committing it; isLastRecordingSuccessful returns true until this
     * has been called once.
     */
    public void setLastRecordingSuccessful(boolean isSuccessful) {
        AppLog.log("Config", "Set last recording state = " + String.valueOf(isSuccessful));
        prefsEditor.putBoolean("isLastRecordingSuccessful", isSuccessful);
        prefsEditor.commit();
    }

    /**
     * Defaults to true, so the service counts as on before setServiceStatus has ever been called.
     */
    public boolean isServiceStatus() {
        return callRecorderPrefs.getBoolean("serviceStatus", true);
    }

    public int getRunCount() {
        return callRecorderPrefs.getInt("RunCount", 0);
    }

    public void setPasscode(String passcode) {
        prefsEditor.putString("passcode", passcode);
        prefsEditor.commit();
    }

    public void setFixRecordingMethodDone(boolean isFixRecordingMethodDone) {
        prefsEditor.putBoolean("isFixRecordingMethodSelectionForExistentUsersDone", isFixRecordingMethodDone);
        prefsEditor.commit();
    }

    /**
     * Stored as a string; getInCallDelay parses it back to a float.
     */
    public void setInCallDelay(String delay) {
        SharedPreferences mDefaultPrefs = context.getSharedPreferences("polis.app.callrecorder_preferences", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor mDefaultPrefsEditor = mDefaultPrefs.edit();
        mDefaultPrefsEditor.putString("in_call_delay", delay);
        mDefaultPrefsEditor.commit();
    }

    public void setPoint(boolean point) {
        prefsEditor.putBoolean("point", point);
        prefsEditor.commit();
    }

    /**
     * True until setFirstRun(false) has been committed.
     */
    public boolean isFirstRun() {
        return callRecorderPrefs.getBoolean("isFirstRun", true);
    }

    public String getRecordingMethod() {
        return defaultPrefs.getString("recording_method", "media");
    }

    public void setOutCallDelay(String delay) {
        SharedPreferences mDefaultPrefs = context.getSharedPreferences("polis.app.callrecorder_preferences", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor mDefaultPrefsEditor = mDefaultPrefs.edit();
        mDefaultPrefsEditor.putString("out_call_delay", delay);
        mDefaultPrefsEditor.commit();
    }

    public void setPointHome(boolean pointHome) {
        prefsEditor.putBoolean("point_home", pointHome);
        prefsEditor.commit();
    }

    public String getFileFormat() {
        return defaultPrefs.getString("fileFormat", "3gp");
    }

    public void setGoogleDriveEmail(String email) {
        prefsEditor.putString("google_drive_email", email);
        prefsEditor.commit();
    }

    public void setGoogleDriveConnected(boolean connected) {
        prefsEditor.putBoolean("google_drive_connected", connected);
        prefsEditor.commit();
    }

    public String getAudioSource() {
        return defaultPrefs.getString("audioSource", "line");
    }

    public void setGoogleDriveFolderId(String folderId) {
        prefsEditor.putString("google_drive_folder_id", folderId);
        prefsEditor.commit();
    }

    public void setDropboxAccessToken(String accessToken) {
        prefsEditor.putString("dropbox_access_token", accessToken);
        prefsEditor.commit();
    }

    public boolean isNotificationStatus() {
        return defaultPrefs.getBoolean("notificationStatus", true);
    }

    public void setRecordingPath(String path) {
        prefsEditor.putString("path", path);
        prefsEditor.commit();
    }

    public boolean isRecordingNotification() {
        return defaultPrefs.getBoolean("recording_notification", true);
    }

    /**
     * Makes sure the folder exists, then adds or removes its empty .nomedia file to match
     * isHideFromMediaPlayer. mkdir creates only the final folder; if that fails, createNewFile
     * throws IOException, which is caught and printed, so callers see no error. The log line is
     * written whether or not the file already existed.
     */
    public void updateNoMediaFile(String path) {
        File f = new File(path);
        if (!f.isDirectory()) {
            f.mkdir();
        }
        f = new File(f, ".nomedia");
        if (isHideFromMediaPlayer()) {
            try {
                if (!f.exists()) {
                    f.createNewFile();
                }
                AppLog.log("Config", ".nomedia file is created");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (f.exists()) {
                f.delete();
            }
            AppLog.log("Config", ".nomedia file is deleted");
        }
    }

    public boolean isSaveRecordQuestion() {
        return defaultPrefs.getBoolean("saveReocrdQuestion", false);
    }

    public String getPasscode() {
        return callRecorderPrefs.getString("passcode", "");
    }

    public boolean isPasscodeDelete() {
        return defaultPrefs.getBoolean("passcode_delete", false);
    }

    public int getPasscodeDeleteCount() {
        return callRecorderPrefs.getInt("passcode_delete_count", 0);
    }

    public boolean isLastRecordingSuccessful() {
        return callRecorderPrefs.getBoolean("isLastRecordingSuccessful", true);
    }

    public boolean isFixRecordingMethodDone() {
        return callRecorderPrefs.getBoolean("isFixRecordingMethodSelectionForExistentUsersDone", false);
    }

    /**
     * 0 when setPlayerYCoordinate has never been called.
     */
    public float getPlayerYCoordinate() {
        return callRecorderPrefs.getFloat("player_y_coordinate", 0);
    }

    public boolean isUseExternalPlayer() {
        return defaultPrefs.getBoolean("useExternalPlayer", false);
    }

    /**
     * Any value that does not parse as a float falls back to 1.0: "2.5" gives 2.5f and "abc" gives
     * 1.0f; an unset key yields 1.0 through the default string.
     */
    public float getInCallDelay() {
        float d;
        try {
            d = Float.parseFloat(defaultPrefs.getString("in_call_delay", "1.0"));
        } catch (NumberFormatException ex) {
            d = 1.0f;
        }
        return d;
    }

    /**
     * Same parsing and 1.0 fallback as getInCallDelay, for the "out_call_delay" key.
     */
    public float getOutCallDelay() {
        float d;
        try {
            d = Float.parseFloat(defaultPrefs.getString("out_call_delay", "1.0"));
        } catch (NumberFormatException ex) {
            d = 1.0f;
        }
        return d;
    }

    /**
     * Starts at 10 when never written, the same value resetNotificationCounter stores.
     */
    public int getNotificationCounter() {
        return callRecorderPrefs.getInt("notification_counter", 10);
    }

    /**
     * Reads and writes in separate steps: from the default of 10, the first call stores 11.
     */
    public void incrementNotificationCounter() {
        int counter = getNotificationCounter();
        counter++;
        prefsEditor.putInt("notification_counter", counter);
        prefsEditor.commit();
    }

    public void resetNotificationCounter() {
        prefsEditor.putInt("notification_counter", 10);
        prefsEditor.commit();
    }

    public boolean isDarkTheme() {
        return defaultPrefs.getBoolean("theme", false);
    }

    public boolean isPoint() {
        return callRecorderPrefs.getBoolean("point", false);
    }

    public boolean isPointHome() {
        return callRecorderPrefs.getBoolean("point_home", false);
    }

    public boolean isCloudUploadEnabled() {
        return defaultPrefs.getBoolean("cloud_upload", false);
    }

    public boolean isCloudSyncEnabled() {
        return defaultPrefs.getBoolean("cloud_sync", false);
    }
}
