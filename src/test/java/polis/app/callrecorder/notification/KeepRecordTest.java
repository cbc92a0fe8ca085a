/*
 * Covers the question of whether to keep a just-recorded call. It comes either as action buttons
 * on the call notification or as the KeepRecord screen opened on its own. Yes keeps the file and
 * the row and passes the record on for upload, which the test sees only through a GCMService log
 * line; No removes both. The record and file fields are set by the helper that posts the
 * notification and are checked afterwards by each test.
 */
package polis.app.callrecorder.notification;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import polis.app.callrecorder.AppTest;
import polis.app.callrecorder.FakeContacts;
import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.CallRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeepRecordTest extends AppTest {

    private CallRecord record;
    private File file;

    /** Saves a recording and posts its call notification with the keep question. */
    private Notification callNotification() throws Exception {
        // Both flags must be on: saveReocrdQuestion for the keep question and cloud_upload so that
        // Yes hands the recording on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("saveReocrdQuestion", true).putBoolean("cloud_upload", true).commit();
        file = recordingFile("2020_03_01_10_15_5550100_In.wav");
        record = insertRecord("5550100", "In", 1000L, file.getAbsolutePath());
        NotificationHelper helper = NotificationHelper.getInstance();
        helper.init(app);
        helper.showCallNotification(app, record);
        // The call notification just posted has the id one below the current notification counter.
        return shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(prefs.getNotificationCounter() - 1);
    }

    private KeepRecord press(Notification notification, String action) {
        // Buttons are expected in the order No, Yes; the title check fails fast if that order
        // changes.
        Notification.Action button = notification.actions[action.equals("No") ? 0 : 1];
        assertEquals(action, button.title.toString());
        // The PendingIntent's saved intent is what the button would start, so building KeepRecord
        // with it mirrors a tap.
        Intent intent = shadowOf(button.actionIntent).getSavedIntent();
        return Robolectric.buildActivity(KeepRecord.class, intent).setup().get();
    }

    @Test
    public void notificationYesKeepsTheRecordingAndHandsItToTheCloud() throws Exception {
        Notification notification = callNotification();
        assertEquals(app.getString(R.string.save_the_call), notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        KeepRecord keep = press(notification, "Yes");
        assertTrue(keep.isFinishing());
        assertTrue(file.exists());
        assertEquals(1, allRecords().size());
        assertTrue(ShadowLog.getLogsForTag("GCMService").get(0).msg.contains("recording " + record.getId()));
        assertTrue(notifications().stream().noneMatch(n -> n.actions != null));
    }

    @Test
    public void notificationNoDeletesTheRowAndTheFile() throws Exception {
        KeepRecord keep = press(callNotification(), "No");
        assertTrue(keep.isFinishing());
        assertFalse(file.exists());
        assertEquals(0, allRecords().size());
    }

    @Test
    public void keepRecordAloneAsksAboutTheLatestRecording() throws Exception {
        FakeContacts.install();
        // With no recording stored, KeepRecord has nothing to ask about and finishes at once.
        assertTrue(Robolectric.buildActivity(KeepRecord.class).setup().get().isFinishing());

        file = recordingFile("latest.wav");
        insertRecord("5550100", "In", 1000L, file.getAbsolutePath());
        // Without extras it takes the latest recording, here the only one, and shows its contact.
        KeepRecord keep = Robolectric.buildActivity(KeepRecord.class).setup().get();
        assertEquals("Alice", ((TextView) keep.findViewById(R.id.keep_record_text_user_name)).getText().toString());
        assertNotNull(((ImageView) keep.findViewById(R.id.keep_record_user_icon)).getDrawable());
        keep.findViewById(R.id.keep_record_button_no).performClick();
        assertTrue(keep.isFinishing());
        assertFalse(file.exists());
        assertEquals(0, allRecords().size());
    }
}
