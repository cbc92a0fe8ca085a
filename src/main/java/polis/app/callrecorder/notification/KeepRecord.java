/*
 * Asks whether to keep a just-finished call recording, or acts on that answer directly when it
 * comes from a notification action. When started with the three extras that showCallNotification
 * puts on its Yes and No intents, it uploads or syncs the record for yes, or deletes the row and
 * audio file for no. It then cancels the notification with the given id and finishes without a
 * layout. When started without those extras, it loads the latest record and shows the contact's
 * photo and name with two buttons that do the same work.
 */
package polis.app.callrecorder.notification;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.storage2.AppPreferences;
import polis.app.callrecorder.storage2.CallRecord;
import polis.app.callrecorder.storage2.CallRecordDatabase;
import polis.app.callrecorder.storage2.ContactImageLoader;

public class KeepRecord extends AppCompatActivity {

    /**
     * Preferences singleton, initialised in onCreate before any read; the click listeners read it
     * again later.
     */
    AppPreferences prefs;
    CallRecord callRecord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPreferences.getInstance();
        prefs.init(getApplicationContext());
        String buttonPressed = getIntent().getStringExtra("save_this_call");
        long callRecordingId = getIntent().getLongExtra("call_recording_id", -1);
        int notificationId = getIntent().getIntExtra("notification_id", -1);
        // A missing extra (a null answer or a -1 default id) selects the screen path; a
        // notification id of 0 or more counts as present.
        if (buttonPressed == null || callRecordingId < 0 || notificationId < 0) {
            // The theme is set before setContentView so the layout is inflated with it.
            if (prefs.isDarkTheme()) {
                setTheme(R.style.PlayerDarkTheme);
            }
            setContentView(R.layout.activity_keep_record);
            CallRecordDatabase database = new CallRecordDatabase(getBaseContext());
            // This database is closed right after the read; the No listener opens its own instance
            // when clicked.
            callRecord = database.getLatestRecord();
            database.close();
            // An empty table gives id 0, so no latest record was found and the activity finishes
            // without showing anything.
            if (callRecord.getId() > 0) {
                ContactImageLoader contactImageLoader = new ContactImageLoader(this);
                String contactName = contactImageLoader.getContactName(callRecord.getPhoneNumber());
                // A number stored as "hidden" shows the localized label, and a loader result of
                // "unknown" shows the raw number instead.
                if (callRecord.getPhoneNumber().equals("hidden")) {
                    contactName = getString(R.string.hidden);
                } else if (contactName.equals("unknown")) {
                    contactName = callRecord.getPhoneNumber();
                }
                ImageView icon = findViewById(R.id.keep_record_user_icon);
                icon.setImageDrawable(contactImageLoader.getContactPhoto(callRecord.getPhoneNumber()));
                TextView username = findViewById(R.id.keep_record_text_user_name);
                username.setText(contactName);
                Button buttonYes = findViewById(R.id.keep_record_button_yes);
                Button buttonNo = findViewById(R.id.keep_record_button_no);
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Upload and sync are independent, so both run when both settings are on;
                        // the record stays in the database either way.
                        if (prefs.isCloudUploadEnabled()) {
                            GCMService.uploadRecording(getApplicationContext(), callRecord.getId());
                        }
                        if (prefs.isCloudSyncEnabled()) {
                            GCMService.syncRecording(getApplicationContext(), callRecord.getId());
                        }
                        finish();
                    }
                });
                final CallRecord finalCallRecord = callRecord;
                buttonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is deleted first, then the last recording id is reset to -1,
                        // then the audio file is removed; the result of the file delete is not
                        // checked.
                        CallRecordDatabase db = new CallRecordDatabase(getBaseContext());
                        db.deleteRecord(finalCallRecord);
                        prefs.setLastRecordingId(-1);
                        File f = new File(finalCallRecord.getFileName());
                        f.delete();
                        db.close();
                        finish();
                    }
                });
            } else {
                finish();
            }
        } else {
            // Any answer other than "yes" is handled as no and deletes the record.
            if (buttonPressed.contentEquals("yes")) {
                AppLog.log("KeepRec", "Notification Yes Pressed");
                if (prefs.isCloudUploadEnabled()) {
                    GCMService.uploadRecording(getApplicationContext(), callRecordingId);
                }
                if (prefs.isCloudSyncEnabled()) {
                    GCMService.syncRecording(getApplicationContext(), callRecordingId);
                }
            } else {
                CallRecordDatabase db = new CallRecordDatabase(getApplicationContext());
                callRecord = db.getRecordById(callRecordingId);
                db.deleteRecord(callRecord);
                prefs.setLastRecordingId(-1);
                File f = new File(callRecord.getFileName());
                f.delete();
                db.close();
            }
            // init must run before cancel because cancel uses the notifier that init creates; the
            // id is the one the call notification was posted under.
            NotificationHelper notificationHelper = NotificationHelper.getInstance();
            notificationHelper.init(getApplicationContext());
            notificationHelper.cancel(notificationId);
            finish();
        }
    }
}
