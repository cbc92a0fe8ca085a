/*
 * Shows the saved call recordings in a list and lets the user play, search, lock, share and delete
 * them. Records are read from CallRecordDatabase into the recordings list, and the same list
 * object is passed to RecordingsAdapter, so each change to it is followed by an adapter notify
 * call. Checkbox selection opens an action mode whose actions call the public methods here.
 * Deletions first go into two index-matched pending lists behind an undo snackbar, and are made
 * permanent on touch, on search, on stop or when the snackbar closes without undo.
 */
package polis.app.callrecorder.recordings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.AppPreferences;
import polis.app.callrecorder.storage2.CallRecord;
import polis.app.callrecorder.storage2.CallRecordDatabase;

/**
 *
 * Main fragment with list of call recordings
 *
 */

public class RecordingsFragment extends Fragment {

    /**
     * True while the search query is non-empty; swipe refresh is then refused so a full reload
     * does not replace the filtered results.
     */
    private boolean searchActive = false;

    /**
     * Backing list for the adapter; adapter positions are indices into it, so it is cleared and
     * refilled in place rather than replaced.
     */
    List<CallRecord> recordings = new ArrayList<>();
    RecyclerView recyclerView;
    RecordingsAdapter adapter;
    AppPreferences settings;
    /**
     * Static, so one action mode reference is shared by every instance of this fragment; null
     * means no selection mode is active.
     */
    private static android.support.v7.view.ActionMode actionMode;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Records removed from the list but not yet from disk or database, in the order they were
     * removed.
     */
    List<CallRecord> pendingDeletes = new ArrayList<>();
    /**
     * List position each pending record had when removed; entry i belongs to pendingDeletes entry
     * i.
     */
    ArrayList<Integer> pendingDeletePositions = new ArrayList<>();
    private Snackbar undoSnackbar;


    /**
     * Returns the suffix from the last dot, dot included, e.g. "call.amr" gives ".amr"; with no
     * dot, substring(-1) throws and the empty string is returned.
     */
    private String getExtension(File file){
        String fileName = file.getName();
        String ext="";
        try {
            ext = fileName.substring(fileName.lastIndexOf("."));
        } catch (Exception e) {}
        return ext;
    }


    /**
     * Reloads every record from the database into the shared list; it does nothing while the
     * fragment is not attached, since the helper needs a context.
     */
    private void loadRecordings() {
        if(isAdded()) {
            CallRecordDatabase helper = new CallRecordDatabase(getContext());
            recordings.clear();
            recordings.addAll(helper.getAllRecords());
            helper.close();
            AppLog.log("RecordingsFragment", "list updated!!!");
        }
    }


    /**
     * For each pending record the file is deleted before its database row; a failure on one record
     * is printed and the loop continues with the next.
     */
    private void purgePendingDeletes(){
        CallRecordDatabase helper = new CallRecordDatabase(getContext());
        for(CallRecord record : pendingDeletes){
            try {
                File toDelete = new File(record.getFileName());
                toDelete.delete();
                helper.deleteRecord(record);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        helper.close();
        dismissUndoSnackbar();
        pendingDeletes.clear();
        pendingDeletePositions.clear();
    }


    /**
     * From API 23 the player gets a FileProvider content URI with read permission granted; older
     * versions get a plain file URI.
     */
    private void playRecording(int itemId) {
        File f = new File(recordings.get(itemId).getFileName());
        Intent intent = new Intent(getContext(), Player.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= 23) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("play_Uri", FileProvider.getUriForFile(getContext(), "polis.app.callrecorder.fileprovider", f).toString());
            intent.putExtra("file_Name", f.getName());
        } else {
            intent.putExtra("play_Uri", Uri.fromFile(f).toString());
            intent.putExtra("file_Name", f.getName());
        }
        getContext().startActivity(intent);
    }


    private void openInExternalApp(int itemId){
        //try open in external player
        File file =  new File(recordings.get(itemId).getFileName());

        // Extension without the dot, used to look up the MIME type; the lookup may return null for
        // an unknown extension.
        String extension = file.getName().substring(file.getName().lastIndexOf(".")+1);
        MimeTypeMap singleton = MimeTypeMap.getSingleton();
        String mime_type = singleton.getMimeTypeFromExtension(extension);

        try {
            Intent play = new Intent();
            play.setAction(Intent.ACTION_VIEW);
            play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= 23) {
                play.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                play.setDataAndType(FileProvider.getUriForFile(getContext(), "polis.app.callrecorder.fileprovider", file), mime_type);
            } else {
                play.setDataAndType(Uri.fromFile(file), mime_type);
            }

            // An ActivityNotFoundException means no installed app handles the URI and type, and
            // the user sees a toast; an IllegalArgumentException, which FileProvider raises for a
            // file outside its configured paths, is only logged.
            getContext().startActivity(play);
            return;
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.no_player_app_found, Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException e){
            AppLog.log("RecordingsFragment", e.toString());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_list, container, false);

        //get settings
        settings = AppPreferences.getInstance();
        // The preferences singleton is initialised with this context before anything reads
        // settings.
        settings.init(getContext());

        loadRecordings();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recordList);
        // Loading happens before the adapter is created, so the first layout already shows the
        // stored records.
        registerForContextMenu(recyclerView);

        // The adapter gets this fragment as well, which it uses to report selection changes and
        // item opens back here.
        adapter = new RecordingsAdapter(this, getContext(), recordings);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A reload is refused during selection or search, because it would replace
                        // the rows whose positions the selection or filter depends on.
                        if (actionMode == null && !searchActive) {
                            loadRecordings();
                            adapter.notifyDataSetChanged();

                            // The spinner is left visible for 1000 ms even though the reload above
                            // is synchronous, so the user sees that the refresh ran.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefresh.setRefreshing(false);
                                }
                            }, 1000);
                        } else {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
        );

        // Any touch on the list first makes pending deletions permanent, because the stored
        // positions stop matching once the user scrolls or acts on rows.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                commitPendingDeletes();
                // Returning false leaves the touch unconsumed, so scrolling and item clicks still
                // work.
                return false;
            }
        });

        return rootView;
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_recordings, menu);

        final MenuItem myActionMenuItem = menu.findItem(R.id.menu_search);
        SearchView mSearchView = (SearchView) myActionMenuItem.getActionView();
        // The hint is built from three string resources naming the fields the search covers.
        mSearchView.setQueryHint(getString(R.string.name)+", "+getString(R.string.number)+", "+getString(R.string.note));

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting does nothing more, because results already update on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Pending deletions are committed first, since the list is about to be replaced
                // and their positions would no longer apply.
                commitPendingDeletes();

                CallRecordDatabase helper = new CallRecordDatabase(getContext());
                recordings.clear();
                recordings.addAll(helper.searchRecords(newText));
                helper.close();
                adapter.notifyDataSetChanged();
                // An empty query lists every recording again, so refresh is allowed then.
                searchActive = !newText.isEmpty();

                return true;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                                           @Override
                                           public boolean onClose() {
                                               searchActive = false;
                                               // Returning false lets the SearchView carry out its
                                               // default close behaviour.
                                               return false;
                                           }
                                       }
        );
    }


    /**
     * Called by the adapter when a row checkbox changes; the action mode is started on the first
     * selection, finished when the count drops to zero, and otherwise only retitled with the
     * count.
     */
    public void onSelectionChanged(RecordingsAdapter.RecordingViewHolder holder, int itemId) {
        //Select item via checkbox
        adapter.toggleSelection(holder, itemId);

        //Get selected items counter
        boolean hasCheckedItems = adapter.getSelectedItemCount() > 0;

        if (hasCheckedItems && actionMode == null) {
            // there are some selected items, start the actionMode
            actionMode = ((MainActivity) getActivity()).startSupportActionMode(new ActionModeCallback(this, adapter));
            // startSupportActionMode can return null, so the title is set only when a mode was
            // created.
            if (actionMode != null) actionMode.setTitle(String.valueOf(adapter.getSelectedItemCount()));
        } else if (!hasCheckedItems && actionMode != null) {
            // there no selected items, finish the actionMode
            actionMode.finish();
        } else if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedItemCount()));
        }
    }


    /**
     * Flips the lock flag of each selected record; locking renames "call.amr" to "call_lock.amr"
     * and unlocking turns "_lock." back into ".".
     */
    public void toggleLockSelected(){
        SparseBooleanArray selected = adapter.getSelectedItems();
        // Goes through the selection from last entry to first.
        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
                recordings.get(selected.keyAt(i)).setLocked(recordings.get(selected.keyAt(i)).getLocked() == 0 ? 1 : 0);

                if(recordings.get(selected.keyAt(i)).getLocked() == 1) {
                    try {
                        File toRename = new File(recordings.get(selected.keyAt(i)).getFileName());
                        String newName = recordings.get(selected.keyAt(i)).getFileName().replace(getExtension(toRename), "_lock"+getExtension(toRename));
                        File afterRename = new File(newName);
                        // The new name is kept only when the file was renamed.
                        if (toRename.renameTo(afterRename))
                            recordings.get(selected.keyAt(i)).setFileName(newName);
                    } catch (Exception e) {
                        AppLog.log("RecordingsFragment", "Exception during file lock");
                        e.printStackTrace();
                    }
                } else {
                    try {
                        recordings.get(selected.keyAt(i)).setLocked(0);
                        File toRename = new File(recordings.get(selected.keyAt(i)).getFileName());
                        String newName = recordings.get(selected.keyAt(i)).getFileName().replace("_lock.", ".");
                        File afterRename = new File(newName);
                        // The new name is kept only when the file was renamed.
                        if (toRename.renameTo(afterRename))
                            recordings.get(selected.keyAt(i)).setFileName(newName);
                    } catch (Exception e) {
                        AppLog.log("RecordingsFragment", "Exception during file unlock");
                        e.printStackTrace();
                    }
                }

                // The record is written back whether or not the rename succeeded, so the stored
                // lock flag always follows the toggle.
                CallRecordDatabase helper = new CallRecordDatabase(getContext());
                helper.updateRecord(recordings.get(selected.keyAt(i)));
                helper.close();

                adapter.notifyItemChanged(selected.keyAt(i));
            }
        }
        // Ends selection mode once every selected row has been handled.
        actionMode.finish();
    }


    /**
     * Collects a FileProvider URI for each selected recording and offers them together through the
     * system chooser.
     */
    public void shareSelected(){
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("audio/file");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));

        ArrayList<Uri> shareList = new ArrayList<>();
        shareList.clear();

        SparseBooleanArray selected = adapter.getSelectedItems();
        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
                try {
                    shareList.add(FileProvider.getUriForFile(getContext(), "polis.app.callrecorder.fileprovider",
                            new File(recordings.get(selected.keyAt(i)).getFileName())));
                } catch (Exception e){
                    AppLog.log("RecordingsFragment", e.toString());
                }
            }
        }

        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareList);

        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }


    /**
     * Selects every row and shows the new selected count in the action mode title.
     */
    public void selectAll(){
        adapter.selectAll();
        actionMode.setTitle(String.valueOf(adapter.getSelectedItemCount()));
    }


    /**
     * Closes the undo snackbar only if one exists and is showing.
     */
    public void dismissUndoSnackbar(){
        if(undoSnackbar!=null && undoSnackbar.isShown()){
            undoSnackbar.dismiss();
        }
    }


    /**
     * Selection keys are read from highest to lowest, so removing a higher position never shifts a
     * lower one still to be read; with positions 2 and 5 selected, 5 is removed first and
     * pendingDeletePositions becomes [5, 2].
     */
    public void deleteSelected(){
        SparseBooleanArray selected = adapter.getSelectedItems();
        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
                int deletedItemPosition = selected.keyAt(i);

                //check for is locked
                if (recordings.get(selected.keyAt(i)).getLocked() == 0) {
                    pendingDeletes.add(recordings.get(deletedItemPosition));
                    pendingDeletePositions.add(deletedItemPosition);
                    AppLog.log("RecordingsFragment", "deletedItemPosition = " + String.valueOf(deletedItemPosition));
                    recordings.remove(deletedItemPosition);
                    adapter.notifyItemRemoved(deletedItemPosition);
                    // Rows from the removed position to the end are rebound, since their positions
                    // moved up by one.
                    adapter.notifyItemRangeChanged(deletedItemPosition, recordings.size());
                } else {
                    selected.delete(deletedItemPosition);
                    adapter.notifyItemChanged(deletedItemPosition);
                }
            }
        }
        if(pendingDeletes.size()>0) {
            String undoString = getString(R.string.undo).toUpperCase(Locale.getDefault());

            View myView;
            // The snackbar is attached to the focused view when there is one, or to the list
            // otherwise.
            if((myView = getActivity().getCurrentFocus()) == null) {
                myView = recyclerView;
            }

            // The snackbar stays for 10000 ms. Any dismissal other than by its undo action makes the
            // pending deletions permanent.
            undoSnackbar = Snackbar.make(myView, String.valueOf(pendingDeletes.size()) + " " + getString(R.string.deleted), 10000)
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            AppLog.log("RecordingsFragment", "dismiss event = " + String.valueOf(event));

                            switch (event) {
                                // dismissed by the undo action
                                case DISMISS_EVENT_ACTION: {


                                    // Reinsertion runs from the last pending entry back, i.e. from
                                    // lowest position to highest, so with positions [5, 2] item 2
                                    // goes back first and item 5 then lands at its own index
                                    // again.
                                    for (int i = (pendingDeletes.size() - 1); i >= 0; i--) {
                                        //undo the delete action

                                        recordings.add(pendingDeletePositions.get(i), pendingDeletes.get(i));
                                        adapter.notifyItemInserted(pendingDeletePositions.get(i));
                                        adapter.notifyItemRangeChanged(pendingDeletePositions.get(i), recordings.size());
                                    }

                                    pendingDeletes.clear();
                                    pendingDeletePositions.clear();
                                    // A full refresh follows the per-item notifications so every
                                    // row is rebound after the restore.
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                                // Any other dismissal reason, such as timeout, swipe or manual
                                // dismissal, deletes files and rows for good.
                                default: {
                                    purgePendingDeletes();
                                }
                            }
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {

                        }
                    })
                    .setAction(undoString, new View.OnClickListener() {
                        // The click handler is empty because tapping the action dismisses the
                        // snackbar with DISMISS_EVENT_ACTION, and the undo is done in onDismissed.
                        @Override
                        public void onClick(View view) {

                        }
                    })
                    .setActionTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorAccent));
            undoSnackbar.show();
            AppLog.log("RecordingsFragment", "!!!show undo");
        }

        // Selection mode is ended after deleting, even when every selected row was locked and
        // nothing was removed.
        if (actionMode != null) {
            actionMode.finish();
        }
    }


    /**
     * Called before anything that replaces or reorders the list (touching the list, typing a
     * search, onStop()), because the stored positions only match the list as it was when deleted.
     */
    public void commitPendingDeletes(){
        if(pendingDeletes.size()>0){
            purgePendingDeletes();
        }
    }


    /**
     * Drops the shared action mode reference so the next selection starts a new mode.
     */
    public void clearActionMode(){
        if(actionMode != null){
            actionMode = null;
        }
    }


    /**
     * The external-player preference is read fresh on every open, so a change in settings takes
     * effect without recreating the fragment.
     */
    public void openRecording(int itemId){
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(getContext());
        if (settings.isUseExternalPlayer()) {
            openInExternalApp(itemId);
        } else {
            playRecording(itemId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu, and with it the search view, would
        // never be set up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Pending deletions are made permanent before super.onStop() runs, so they are not lost.
        commitPendingDeletes();
        super.onStop();
    }

}
