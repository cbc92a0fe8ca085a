/*
 * Exercises the recording filter in three places: the settings screen that enables filtering and
 * picks its method, the list fragment where numbers are added from a dialog or a contact picker
 * and removed by tapping a row, and FilterEntry.isFiltered, which combines the stored filters with
 * the enable_filter and filtering_method preferences. Assertions read filters back from a fresh
 * CallRecordDatabase rather than from the adapter, so they check what was actually stored.
 */
package polis.app.callrecorder.filter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import polis.app.callrecorder.AppTest;
import polis.app.callrecorder.FakeContacts;
import polis.app.callrecorder.R;
import polis.app.callrecorder.settings.RecordingFilterActivity;
import polis.app.callrecorder.storage2.CallRecordDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingFilterTest extends AppTest {

    /**
     * Opens its own database handle and closes it after reading, so each call sees the rows
     * committed so far.
     */
    private List<FilterEntry> filters() {
        CallRecordDatabase db = new CallRecordDatabase(app);
        List<FilterEntry> filters = db.getAllFilters();
        db.close();
        return filters;
    }

    /**
     * Follows the user's path: the add-number menu item opens an AlertDialog, the text goes into
     * its TextInputEditText and the positive button confirms. Idling lets work posted by the
     * dialog finish before the caller reads the database.
     */
    private void addNumber(RecordingFilterFragment fragment, String number) {
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_number));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), TextInputEditText.class).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void filterScreenAddsAndDeletesNumbersOnANewInstall() {
        FakeContacts.install();
        RecordingFilterActivity activity = Robolectric.buildActivity(RecordingFilterActivity.class).setup().get();
        RecordingFilterActivity.RecordingFilterPreferenceFragment switches = (RecordingFilterActivity.RecordingFilterPreferenceFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.recording_filter_preferences);
        SwitchPreferenceCompat method = (SwitchPreferenceCompat) switches.findPreference("filtering_method");
        // The method switch stays disabled until enable_filter is turned on.
        assertFalse(method.isEnabled());
        switches.findPreference("enable_filter").performClick();
        assertTrue(method.isEnabled());

        RecordingFilterFragment fragment = (RecordingFilterFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.recording_filter_list);
        // An empty number is rejected, so nothing is stored.
        addNumber(fragment, "");
        assertEquals(0, filters().size());

        MenuItem pick = new RoboMenuItem(R.id.menu_add_contact);
        fragment.onOptionsItemSelected(pick);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Delivers the picker's result by hand, with request code 3000 and a phone row URI; the
        // test expects that row to yield 5550100.
        fragment.onActivityResult(3000, Activity.RESULT_OK,
                new Intent().setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendPath("7").build()));
        assertEquals("5550100", filters().get(0).getPhoneNumber());
        // Adding the same number again by hand still leaves one entry, so a duplicate is not
        // stored twice.
        addNumber(fragment, "5550100");
        assertEquals(1, filters().size());

        addNumber(fragment, "5550199");
        RecyclerView list = laidOut((RecyclerView) fragment.getView());
        assertEquals("Alice", ((TextView) list.getChildAt(0).findViewById(R.id.filter_item_contact_name)).getText().toString());
        assertEquals(2, list.getChildCount());
        // Tapping the first row (the picked contact, shown as Alice) asks for confirmation. The
        // positive button removes it, leaving 5550199 as the only stored filter and the only
        // adapter item.
        list.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5550199", filters().get(0).getPhoneNumber());
        assertEquals(1, list.getAdapter().getItemCount());

        addNumber(fragment, "5550123");
        // laidOut runs in the loop condition so the row count includes the entry just added; each
        // row's phone-number view is expected to be empty.
        for (int row = 0; row < laidOut(list).getChildCount(); row++)
            assertEquals("", ((TextView) list.getChildAt(row).findViewById(R.id.filter_item_phone_number)).getText().toString());
    }

    @Test
    public void whiteListPassesOnlyListedNumbersAndBlackListBlocksThem() {
        // isFiltered by case: with enable_filter unset, any number gives true. With it on and
        // filtering_method unset, the listed 5550100 gives false and others give true. Setting
        // filtering_method to true reverses both, and a null number gives false.
        CallRecordDatabase db = new CallRecordDatabase(app);
        db.insertFilter(new FilterEntry("5550100", app));
        db.close();
        assertTrue(FilterEntry.isFiltered(app, "5550199"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_filter", true).commit();
        assertFalse(FilterEntry.isFiltered(app, "5550100"));
        assertTrue(FilterEntry.isFiltered(app, "5550199"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("filtering_method", true).commit();
        assertTrue(FilterEntry.isFiltered(app, "5550100"));
        assertFalse(FilterEntry.isFiltered(app, "5550199"));
        assertFalse(FilterEntry.isFiltered(app, null));
    }
}
