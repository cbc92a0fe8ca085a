/*
 * Drives the app from its launcher. With no passcode stored, the passcode screen hands straight
 * over to MainActivity, whose list shows saved recordings newest first. With a stored passcode,
 * only the matching entry opens the main screen. Activities are built through Robolectric, started
 * intents are read from the activity shadow, and AppTest helpers insert rows, idle and lay out
 * lists.
 */
package polis.app.callrecorder;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import polis.app.callrecorder.passcode.PasscodeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {

    @Test
    public void launcherShowsRecordingsNewestFirst() {
        insertRecord("111", "In", 1000L, "/a.3gp");
        insertRecord("222", "Out", 2000L, "/b.3gp");
        FakeContacts.install();
        // This row is inserted after FakeContacts.install and has the smallest time value, so it
        // must come last. Row 2 showing Alice checks that its number was resolved to a contact
        // name.
        insertRecord("5550100", "In", 500L, "/c.3gp");

        PasscodeActivity launcher = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        // With no passcode set, the launcher starts the main screen without waiting for input.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        RecyclerView list = laidOut((RecyclerView) main.findViewById(R.id.recordList));
        assertEquals(3, list.getChildCount());
        assertEquals("222", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
        assertEquals("Alice", ((TextView) list.getChildAt(2).findViewById(R.id.contact_name)).getText().toString());
    }

    @Test
    public void storedPasscodeMustBeEnteredFirst() {
        prefs.setPasscode("1234");
        PasscodeActivity launcher = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        EditText input = launcher.findViewById(R.id.passcode_input);
        input.setText("0000");
        launcher.findViewById(R.id.passcode_ok).performClick();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(launcher.getString(R.string.wrong_passcode), input.getError().toString());

        input.setText("1234");
        launcher.findViewById(R.id.passcode_ok).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
