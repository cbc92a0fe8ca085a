/*
 * Exercises the recordings list in MainActivity: searching, swipe refresh, selecting rows into an
 * action mode, deleting with undo and then committing the delete, locking, the per-row popup menu,
 * and what a row tap opens. Rows come from records inserted through AppTest; since the list is
 * ordered newest first, row 0 is the record with the largest time value. The fragment, its static
 * action mode and its snackbar are reached directly, some by reflection, to drive steps that have
 * no simple view to click.
 */
package polis.app.callrecorder.recordings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import polis.app.callrecorder.AppTest;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.settings.RecordingFilterActivity;
import polis.app.callrecorder.storage2.CallRecord;
import polis.app.callrecorder.storage2.CallRecordDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingsListTest extends AppTest {

    private MainActivity main;

    /**
     * Item animations are turned off so removed or restored rows change as soon as the list is
     * laid out again, without waiting for an animation.
     */
    private RecyclerView openList() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = main.findViewById(R.id.recordList);
        list.setItemAnimator(null);
        return laidOut(list);
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.contact_name)).getText().toString();
    }

    private RecordingsFragment fragment() {
        return (RecordingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /**
     * The popup's click listener is called directly with the chosen item; idling then runs
     * whatever the item posted.
     */
    private void chooseFromRowMenu(RecyclerView list, int row, int item) {
        list.getChildAt(row).findViewById(R.id.image_menu_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    @Test
    public void searchAndSwipeRefreshReloadTheList() {
        insertRecord("111", "In", 1000L, "/a.3gp");
        insertRecord("222", "Out", 2000L, "/b.3gp");
        RecyclerView list = openList();

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // The search item is expanded through the menu and the search button is pressed before a
        // query is typed; the query 11 matches only 111.
        toolbar.getMenu().performIdentifierAction(R.id.menu_search, 0);
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        search.setQuery("11", false);
        assertEquals(1, laidOut(list).getChildCount());
        assertEquals("111", name(list, 0));

        View close = search.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        close.performClick();
        // The first close press only clears the query, so the button stays visible; the second
        // collapses the search.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        insertRecord("333", "In", 3000L, "/c.3gp");
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, reloading the list so the newly inserted 333 comes first.
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(3, laidOut(list).getChildCount());
        assertEquals("333", name(list, 0));
    }

    @Test
    public void selectedRecordingsAreDeletedWithUndoAndLocked() throws Exception {
        File kept = recordingFile("2020_01_01_10_00_111_In.3gp");
        File deleted = recordingFile("2020_01_01_11_00_222_Out.3gp");
        insertRecord("111", "In", 1000L, kept.getAbsolutePath());
        insertRecord("222", "Out", 2000L, deleted.getAbsolutePath());
        RecyclerView list = openList();

        // Tapping a row's photo toggles its selection, shown by the photo's parent being
        // activated; the action mode title is the number of selected rows.
        list.getChildAt(0).findViewById(R.id.contactPhoto).performClick();
        assertTrue(((View) laidOut(list).getChildAt(0).findViewById(R.id.contactPhoto).getParent()).isActivated());
        assertEquals("1", actionModeTitle());
        list.getChildAt(1).findViewById(R.id.contactPhoto).performClick();
        assertEquals("2", actionModeTitle());
        // A second tap on the same photo deselects it, leaving only row 0, the 222 recording,
        // selected.
        list.getChildAt(1).findViewById(R.id.contactPhoto).performClick();
        // deleteSelected hides the row at once but keeps it pending; the undo action on the
        // snackbar puts it back.
        fragment().deleteSelected();
        assertEquals(1, list.getAdapter().getItemCount());
        Snackbar undo = ReflectionHelpers.getField(fragment(), "undoSnackbar");
        undo.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(R.id.contactPhoto).performClick();
        fragment().deleteSelected();
        // commitPendingDeletes removes the row from the database and the file from disk.
        fragment().commitPendingDeletes();
        assertEquals(1, allRecords().size());
        assertFalse(deleted.exists());

        View row = laidOut(list).getChildAt(0);
        // A press held from ACTION_DOWN to an ACTION_UP 1000 ms later counts as a long press and
        // starts the action mode with that row selected.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertEquals("1", actionModeTitle());
        // With one row left, select all still counts one.
        fragment().selectAll();
        assertEquals("1", actionModeTitle());
        // Locking sets locked to 1 and renames the file with _lock before the extension, so the
        // stored path and the file on disk both change; the row then shows its lock frame.
        fragment().toggleLockSelected();
        CallRecord locked = allRecords().get(0);
        assertEquals(1, (int) locked.getLocked());
        assertTrue(locked.getFileName().endsWith("111_In_lock.3gp"));
        assertTrue(new File(locked.getFileName()).exists());
        assertEquals(View.VISIBLE, laidOut(list).getChildAt(0).findViewById(R.id.frame_layout_lock).getVisibility());
    }

    private String actionModeTitle() {
        // The action mode is held in a static field of RecordingsFragment, read here by
        // reflection.
        android.support.v7.view.ActionMode mode = ReflectionHelpers.getStaticField(RecordingsFragment.class, "actionMode");
        return mode.getTitle().toString();
    }

    @Test
    public void rowMenuDialsNotesFiltersAndShowsInfo() throws Exception {
        File file = recordingFile("2020_01_01_10_00_555_In.3gp");
        insertRecord("555", "In", 1000L, file.getAbsolutePath());
        RecyclerView list = openList();

        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        // Registers a dialer for the tel:555 dial intent so the menu's dial action finds an
        // activity to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:555")), dialer);
        chooseFromRowMenu(list, 0, R.id.menu_dail);
        assertEquals("tel:555", shadowOf(app).getNextStartedActivity().getDataString());

        chooseFromRowMenu(list, 0, R.id.menu_note);
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        find(note.getWindow().getDecorView(), TextInputEditText.class).setText("boss");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("boss", allRecords().get(0).getNote());
        assertEquals("boss", ((TextView) laidOut(list).getChildAt(0).findViewById(R.id.note)).getText().toString());

        // Reopening the note dialog and pressing its neutral button clears the note to an empty
        // string.
        chooseFromRowMenu(list, 0, R.id.menu_note);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("", allRecords().get(0).getNote());

        // Adding to the filter stores the row's number and opens the filter screen.
        chooseFromRowMenu(list, 0, R.id.menu_add_to_filter);
        CallRecordDatabase db = new CallRecordDatabase(app);
        assertEquals("555", db.getAllFilters().get(0).getPhoneNumber());
        db.close();
        assertEquals(RecordingFilterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        chooseFromRowMenu(list, 0, R.id.menu_rec_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(file.getAbsolutePath(), ((TextView) info.findViewById(R.id.info_path)).getText().toString());
        // The expected 0 B size means the recording file holds no bytes here.
        assertEquals("0 B", ((TextView) info.findViewById(R.id.info_file_size)).getText().toString());
    }

    @Test
    public void rowTapOpensThePlayerOrTheExternalApp() throws Exception {
        File file = recordingFile("2020_01_01_10_00_555_In.mp3");
        insertRecord("555", "In", 1000L, file.getAbsolutePath());
        RecyclerView list = openList();

        list.getChildAt(0).performClick();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals("2020_01_01_10_00_555_In.mp3", player.getStringExtra("file_Name"));
        // The built-in player gets the file name and a content URI from the app's file provider,
        // not a file path.
        assertTrue(player.getStringExtra("play_Uri").startsWith("content://polis.app.callrecorder.fileprovider/"));

        // With useExternalPlayer set, the tap instead sends ACTION_VIEW, typed audio/mpeg from the
        // .mp3 extension.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useExternalPlayer", true).commit();
        list.getChildAt(0).performClick();
        Intent external = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("audio/mpeg", external.getType());
        assertNotNull(external.getData());
    }
}
