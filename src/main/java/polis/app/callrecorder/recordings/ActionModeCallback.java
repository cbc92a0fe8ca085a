/*
 * Runs the contextual action bar shown while recordings are selected. It inflates the bar's menu
 * and forwards share, delete, select-all and lock presses to the fragment. When the bar closes, it
 * clears the adapter's selection and tells the fragment the mode has ended.
 */
package polis.app.callrecorder.recordings;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import polis.app.callrecorder.R;

public class ActionModeCallback implements ActionMode.Callback {

    RecordingsFragment fragment;
    RecordingsAdapter selection;

    ActionModeCallback(RecordingsFragment fragment, RecordingsAdapter selection) {
        this.fragment = fragment;
        this.selection = selection;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_mode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the menu is left unchanged after it is created.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                fragment.shareSelected();
                break;
            case R.id.menu_delete:
                fragment.deleteSelected();
                break;
            case R.id.menu_select_all:
                fragment.selectAll();
                break;
            case R.id.menu_lock:
                fragment.toggleLockSelected();
                break;
            default:
                // Items with other ids return false, so the action mode treats them as not handled
                // here.
                return false;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the bar is closed, so the selection is cleared each time the mode ends.
        selection.clearSelections();
        fragment.clearActionMode();
    }
}
