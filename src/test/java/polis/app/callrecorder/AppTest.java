/*
 * Base class for Robolectric tests. Before each test it takes the fresh application, clears static
 * state that would otherwise carry over between tests in the same JVM, and initialises the
 * preferences singleton. The helpers insert and read call records through the real database,
 * create empty recording files and list posted notifications. They also wait on conditions while
 * idling the main looper, and find and lay out views.
 */
package polis.app.callrecorder;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.recordings.RecordingsFragment;
import polis.app.callrecorder.storage2.AppPreferences;
import polis.app.callrecorder.storage2.CallRecord;
import polis.app.callrecorder.storage2.CallRecordDatabase;

import static org.robolectric.Shadows.shadowOf;

/**
 * Common ground of the tests: the app's process-wide singletons start afresh with each test's
 * application, as they do in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected AppPreferences prefs;

    @Before
    public void startProcess() {
        app = RuntimeEnvironment.getApplication();
        // These statics have no public reset, so reflection clears them; the field names must
        // match the classes exactly, or the test fails at run time.
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(RecordingsFragment.class, "actionMode", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "alive", false);
        // AppPreferences is not cleared but re-initialised against the new application.
        prefs = AppPreferences.getInstance();
        prefs.init(app);
    }

    protected CallRecord insertRecord(String number, String direction, long callTime, String fileName) {
        CallRecordDatabase db = new CallRecordDatabase(app);
        // Empty contact name, with the same two zero fields that RecordingSaver passes.
        CallRecord record = db.insertRecord(new CallRecord("", number, direction, callTime, 0, fileName, 0));
        db.close();
        return record;
    }

    protected List<CallRecord> allRecords() {
        CallRecordDatabase db = new CallRecordDatabase(app);
        List<CallRecord> records = db.getAllRecords();
        db.close();
        return records;
    }

    protected File recordingFile(String name) throws Exception {
        // The file goes under the recording path from preferences. createNewFile leaves an
        // existing file untouched and throws if the folder is missing.
        File file = new File(prefs.getRecordingPath(), name);
        file.createNewFile();
        return file;
    }

    protected List<Notification> notifications() {
        // Lists what Robolectric's notification manager holds for this application.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Idles the main looper until the condition holds, for work done on the app's own threads. */
    protected static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. Each round sleeps first so background
        // threads can post, then idles the looper.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The final check makes a timeout fail the test.
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the given class under root, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts. Children are searched in index order, and the first hit in any
        // subtree ends the search.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static RecyclerView laidOut(RecyclerView list) {
        // Zero specs mean UNSPECIFIED; the fixed 1000 by 2000 layout then gives the RecyclerView
        // room to bind rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }
}
