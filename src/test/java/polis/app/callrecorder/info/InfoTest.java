/*
 * Checks the info screen: its about entry shows 1.0, one entry mails the log file written by
 * AppLog through a chooser, and another deletes that file. These entries are found by title, and
 * their click listeners are called directly.
 */
package polis.app.callrecorder.info;

import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.AppTest;
import polis.app.callrecorder.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoTest extends AppTest {

    /**
     * Scans only the top level of the preference screen and compares titles as text; a missing
     * title fails the test with the title as the message.
     */
    private static Preference titled(PreferenceFragment info, String title) {
        for (int i = 0; i < info.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = info.getPreferenceScreen().getPreference(i);
            if (title.contentEquals(preference.getTitle())) return preference;
        }
        throw new AssertionError(title);
    }

    @Test
    public void infoShowsTheVersionAndSendsOrCleansTheLog() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        PreferenceFragment info = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
        assertEquals("1.0", info.findPreference("about").getSummary().toString());

        AppLog.log("InfoTest", "a line for the log");
        // AppLog.log is expected to create call_recorder.log at the root of external storage.
        File log = new File(Environment.getExternalStorageDirectory(), "call_recorder.log");
        assertTrue(log.exists());
        Preference send = titled(info, "Send LOG to developer");
        send.getOnPreferenceClickListener().onPreferenceClick(send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the mail intent it wraps carries the log as its stream
        // extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("call_recorder.log"));

        Preference clean = titled(info, "Clean Log file");
        clean.getOnPreferenceClickListener().onPreferenceClick(clean);
        assertFalse(log.exists());
    }
}
