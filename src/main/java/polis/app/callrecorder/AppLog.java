package polis.app.callrecorder;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Writes to the platform log and, while logging is enabled, appends each line to
 * call_recorder.log at the root of external storage, the file InfoActivity sends and cleans.
 */
public class AppLog {

    public static class LogConfig {
        public static boolean isEnabled() {
            return true;
        }
    }

    private AppLog() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        append("D", tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        append("I", tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        append("E", tag, message);
    }

    /**
     * Synchronized so lines logged from different threads don't interleave in the file.
     */
    private static synchronized void append(String level, String tag, String message) {
        if (!LogConfig.isEnabled()) return;
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "call_recorder.log");
        // True appends. The file is opened and closed for each line, so no writer is held between
        // lines.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new Date() + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e("AppLog", e.toString());
        }
    }
}
