/*
 * Shows the stored filter numbers in a list and lets the user add new ones, either by picking a
 * phone contact or by typing a number. Both add paths insert a FilterEntry through the call record
 * database. When the insert yields an entry, they append it to the same list object the adapter
 * reads and notify the adapter. The list is loaded from the database before the adapter is
 * created. The options menu appears only because setHasOptionsMenu is called once the activity
 * exists.
 */
package polis.app.callrecorder.filter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.AppPreferences;
import polis.app.callrecorder.storage2.CallRecordDatabase;

public class RecordingFilterFragment extends Fragment {

    RecyclerView recyclerView;
    /**
     * Shared with the adapter by reference and changed only in place (clear, addAll, add), so the
     * adapter keeps seeing the same list.
     */
    List<FilterEntry> filters = new ArrayList<>();
    FilterAdapter adapter;
    AppPreferences settings;

    public RecordingFilterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filter_list, container, false);

        settings = AppPreferences.getInstance();
        settings.init(rootView.getContext());

        // Loading happens before the adapter is built, so the first layout already shows the
        // stored entries.
        reloadFilters();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.filter_list);
        registerForContextMenu(recyclerView);

        adapter = new FilterAdapter(getActivity(), filters);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result is logged as a failed pick, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // request code of the contact picker
                case 3000:
                    handlePickedContact(data);
                    break;
                default:
                    break;
            }
        } else {
            AppLog.error("RecordingFilterFragment", "Failed to pick contact");
        }
    }

    private void pickContact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // The picker lists phone data rows, so the returned URI points at a single phone number
        // row rather than a whole contact.
        startActivityForResult(contactPickerIntent, 3000);
    }

    private void reloadFilters() {
        // Skipped when the fragment is not attached, since getActivity would then give no activity
        // to build the database from.
        if (isAdded()) {
            CallRecordDatabase db = new CallRecordDatabase(getActivity().getApplicationContext());
            filters.clear();
            filters.addAll(db.getAllFilters());
            db.close();

            AppLog.info("RecordingFilterFragment", "filter list updated!!!");
        }
    }

    private void handlePickedContact(Intent data) {
        // Any failure along the way, such as a missing result URI or an empty cursor, is caught
        // and printed, and the list stays unchanged.
        try {
            Uri contactData = data.getData();
            Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);
            c.moveToFirst();
            String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            c.close();

            if (number != null) {
                AppLog.info("RecordingFilterFragment", "Phone number = " + number);
                CallRecordDatabase db = new CallRecordDatabase(getContext());
                FilterEntry f = db.insertFilter(new FilterEntry(number, getContext()));
                db.close();
                // insertFilter may return null; only a returned entry is appended to the list and
                // shown.
                if (f != null) {
                    filters.add(f);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_recording_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_add_contact:
                pickContact();
                break;
            case R.id.menu_add_number:
                showAddNumberDialog();
                break;
            // Returning false for other items lets the activity or other fragments handle them.
            default:
                result = false;
        }
        return result;
    }

    private void showAddNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final TextInputEditText input = new TextInputEditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        String positiveText = getContext().getString(R.string.add);
        builder.setTitle(R.string.add_phone_number);
        builder.setView(input);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only empty text is rejected. The typed text is stored as it is, so spaces or
                // separators stay part of the number.
                if (!input.getText().toString().isEmpty()) {
                    CallRecordDatabase db = new CallRecordDatabase(getContext());
                    FilterEntry f = db.insertFilter(new FilterEntry(input.getText().toString(), getContext()));
                    db.close();

                    if (f != null) {
                        filters.add(f);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, so neither add action would be reachable.
        setHasOptionsMenu(true);
    }
}
