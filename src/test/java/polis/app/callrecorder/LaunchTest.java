package polis.app.callrecorder;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.storage2.CallRecord;
import polis.app.callrecorder.storage2.CallRecordDatabase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsRecordingsNewestFirst() {
        CallRecordDatabase db = new CallRecordDatabase(RuntimeEnvironment.getApplication());
        db.insertRecord(new CallRecord("", "111", "In", 1000L, 0, "/a.3gp", 0));
        db.insertRecord(new CallRecord("", "222", "Out", 2000L, 0, "/b.3gp", 0));
        db.close();

        PasscodeActivity launcher = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recordList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getChildCount());
        assertEquals("222", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
    }
}
