/*
 * Checks the status notification and the notification counter. The main menu's service item
 * toggles the stored service status and reposts the status notification. Firing the delete intent
 * of the grouped call notifications winds the counter back. posted reads whatever the shadow
 * NotificationManager holds under a given id.
 */
package polis.app.callrecorder.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import polis.app.callrecorder.AppTest;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatusNotificationTest extends AppTest {

    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void mainMenuSwitchesRecordingAndPostsTheStatus() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Recording starts out enabled on a fresh install, so the item is checked.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_service).isChecked());

        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_service));
        assertFalse(prefs.isServiceStatus());
        // The status notification is posted under id 4, and its title follows the status on each
        // toggle.
        assertEquals(app.getString(R.string.disabled), posted(4).extras.getString(Notification.EXTRA_TITLE));
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_service));
        assertTrue(prefs.isServiceStatus());
        assertEquals(app.getString(R.string.enabled), posted(4).extras.getString(Notification.EXTRA_TITLE));

        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipingTheGroupSummaryAwayRestartsTheCallCounter() throws Exception {
        NotificationHelper helper = NotificationHelper.getInstance();
        helper.init(app);
        helper.showCallNotification(app, insertRecord("5550100", "In", 1000L, "/a.wav"));
        assertEquals(11, prefs.getNotificationCounter());

        // Posting one call notification advanced the counter to 11. Firing the delete intent of
        // the notification under id 3 and idling brings it back to 10.
        posted(3).deleteIntent.send();
        idle();
        assertEquals(10, prefs.getNotificationCounter());
    }
}
