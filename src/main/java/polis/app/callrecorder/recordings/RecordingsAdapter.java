/*
 * Shows a list of CallRecord rows in a RecyclerView, each with contact photo, call direction, lock
 * marker, note, relative date and duration, plus a popup menu that dials, edits the note, adds the
 * number to a filter or shows an info dialog. Selection is kept here in a SparseBooleanArray keyed
 * by adapter position, while the RecordingsFragment passed in as listener decides what a click
 * means. Every row click, long click and photo click first calls commitPendingDeletes, then goes
 * to onSelectionChanged or openRecording. Selection changes swap the photo for a check icon with a
 * scale animation and call notifyItemChanged, so the rebind redraws the row from selectedItems.
 */
package polis.app.callrecorder.recordings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.CallRecord;
import polis.app.callrecorder.storage2.CallRecordDatabase;
import polis.app.callrecorder.storage2.ContactImageLoader;
import polis.app.callrecorder.filter.FilterEntry;
import polis.app.callrecorder.settings.RecordingFilterActivity;

/**
 * Extends the raw RecyclerView.Adapter type, so onCreateViewHolder and onBindViewHolder at the end
 * hand out and cast back RecordingViewHolder instances themselves.
 */
public class RecordingsAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Kept by reference, not copied; the keys in selectedItems are positions in this list, so they
     * only point at the right records while the list order stays as it was when they were
     * selected.
     */
    private List<CallRecord> recordings;
    private RecordingsFragment listener;
    /**
     * Holds only the most recently inflated row, since each inflateViewHolder call overwrites it.
     */
    private View rowView;
    private ContactImageLoader contactImageLoader;
    /**
     * Only true values are ever stored, because deselection deletes the key, so size() is the
     * count of selected rows.
     */
    private SparseBooleanArray selectedItems;

    public RecordingsAdapter(RecordingsFragment listener, Context context, List<CallRecord> records) {
        this.listener = listener;
        this.context = context;
        this.recordings = records;
        contactImageLoader = new ContactImageLoader(context);
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Each part is the total in that unit minus the whole larger units, e.g. 3,725,000 ms gives 1
     * h, 62-60=2 min, 3725-3720=5 s, shown as "01:02:05"; 65,000 ms has no hours and shows
     * "01:05". Hours are taken modulo whole days.
     */
    private String formatDuration(long v) {
        long hours = TimeUnit.MILLISECONDS.toHours(v) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(v));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(v) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(v));
        long sec = TimeUnit.MILLISECONDS.toSeconds(v) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(v));
        if (hours == 0)
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, sec);
        else
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, sec);
    }

    // si selects 1000-based units, otherwise 1024-based binary units
    private static String formatFileSize (long size, boolean si) {
        int unit = si ? 1000 : 1024;
        // Sizes below one unit, including 0 from File.length on a missing file, are shown as plain
        // bytes; this also keeps exp at least 1 for the charAt below.
        if (size < unit) return size + " B";
        // exp is the power of the unit that fits, e.g. 1,500,000 with si gives
        // log(1.5e6)/log(1000) ≈ 2.06, so exp 2, prefix 'M' and "1.5 MB"; 2048 without si gives
        // exp 1 and "2.0 KiB".
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call; the resolveActivity
     * check skips the start when no app handles ACTION_DIAL, which would otherwise throw.
     */
    private void dialNumber(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            AppLog.log("RecordingsRecyclerViewAdapter", "dial to " + number);
        }
    }

    private void showRecordingInfo(CallRecord record) {
        // Casts the adapter's context to Activity, so the adapter must be built with an Activity
        // context for this dialog to open.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.recording_item_info, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.info_contact_image);
        imageView.setImageDrawable(contactImageLoader.getContactPhoto(record.getPhoneNumber()));
        ImageView callState = (ImageView) view.findViewById(R.id.info_call_state);
        // Any call state containing "In" counts as incoming; every other value gets the outgoing
        // icon, the same rule bindRecordingItem uses.
        if (record.getCallState().contains("In"))
            callState.setImageResource(R.drawable.call_incoming_normal);
        else
            callState.setImageResource(R.drawable.call_outgoing_normal);
        TextView txtContactName = (TextView) view.findViewById(R.id.info_contact_name);
        txtContactName.setText(record.getContactName());
        TextView txtDate = (TextView) view.findViewById(R.id.info_call_date);
        txtDate.setText(DateUtils.getRelativeDateTimeString(context,
                (record.getCallTime()), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
        TextView txtDuration = (TextView) view.findViewById(R.id.info_call_duration);
        txtDuration.setText(formatDuration(record.getDuration()));
        TextView txtNote = (TextView) view.findViewById(R.id.info_note);
        txtNote.setText(record.getNote());
        TextView txtPhone = (TextView) view.findViewById(R.id.info_phone_number);
        txtPhone.setText(record.getPhoneNumber());
        TextView txtPath = (TextView) view.findViewById(R.id.info_path);
        txtPath.setText(record.getFileName());
        TextView txtFileSize = (TextView) view.findViewById(R.id.info_file_size);
        // The size is read from the file on disk each time the dialog opens, using 1000-based
        // units.
        txtFileSize.setText(formatFileSize(new File(record.getFileName()).length(), true));

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setView(view);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            // The empty handler just lets the button close the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The position is captured when the dialog opens and refreshed with notifyItemChanged after
     * either write, so the row redraws its note.
     */
    private void showNoteDialog(final CallRecord record, final int position) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        final TextInputEditText input = new TextInputEditText(context);
        input.setText(record.getNote());
        String positiveText = context.getString(R.string.add);
        // A null or empty note counts as none, giving the Add label; an existing note gives Save.
        if (record.getNote() != null && !record.getNote().contentEquals("")) {
            positiveText = context.getString(R.string.save);
        }
        builder.setTitle(R.string.note);
        builder.setView(input);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The record in the list is changed in place, so the rebind triggered below reads
                // the new note; the database is opened and closed around each single write.
                record.setNote(input.getText().toString());
                CallRecordDatabase db = new CallRecordDatabase(context);
                db.updateRecord(record);
                db.close();

                notifyItemChanged(position);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The Delete button is offered only when the label chosen above is Save, that is when a
        // note already exists.
        if (positiveText.contentEquals(context.getString(R.string.save))) {
            builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Clears to an empty string rather than null; bindRecordingItem hides the note
                    // for both.
                    record.setNote("");
                    CallRecordDatabase db = new CallRecordDatabase(context);
                    db.updateRecord(record);
                    db.close();

                    notifyItemChanged(position);
                }
            });
        }
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void animateSelected(final RecordingViewHolder holder) {
        Animation animAnticipateOvershoot = AnimationUtils.loadAnimation(context, R.anim.scale);
        animAnticipateOvershoot.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.contactPhoto.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        // The check icon is set before the scale animation starts, so the animation plays on the
        // check.
        holder.contactPhoto.setImageResource(R.drawable.ic_check_circle);
        holder.contactPhoto.startAnimation(animAnticipateOvershoot);
    }

    private void addToFilter(String number) {
        CallRecordDatabase db = new CallRecordDatabase(context);
        // After inserting the number as a filter entry, the filter settings screen is opened.
        db.insertFilter(new FilterEntry(number, context));
        db.close();
        Intent intent = new Intent(context, RecordingFilterActivity.class);
        context.startActivity(intent);
    }

    private void animateDeselected(final RecordingViewHolder holder) {
        Animation animations_dec_inc = AnimationUtils.loadAnimation(context, R.anim.scale);
        animations_dec_inc.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The contact photo is put back at the start of the animation, looked up by the
                // holder's current adapter position.
                holder.contactPhoto.setImageDrawable(contactImageLoader.getContactPhoto(recordings.get(holder.getAdapterPosition()).getPhoneNumber()));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.contactPhoto.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        holder.contactPhoto.startAnimation(animations_dec_inc);
    }

    public RecordingViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recording, parent, false);
        RecordingViewHolder viewHolder = new RecordingViewHolder(rowView);
        return viewHolder;
    }

    /**
     * Listeners are set again on every bind because holders are reused for other rows; the menu
     * handlers read holder.getAdapterPosition() at click time instead of index, so they act on the
     * row the holder shows then.
     */
    public void bindRecordingItem(final RecordingViewHolder holder, final int index) {
        holder.menuMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu menu = new PopupMenu(context, view);
                MenuInflater inflater = menu.getMenuInflater();
                inflater.inflate(R.menu.popup_menu, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_dail:
                                dialNumber(recordings.get(holder.getAdapterPosition()).getPhoneNumber());
                                break;
                            case R.id.menu_note:
                                showNoteDialog(recordings.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                                break;
                            case R.id.menu_add_to_filter:
                                addToFilter(recordings.get(holder.getAdapterPosition()).getPhoneNumber());
                                break;
                            case R.id.menu_rec_info:
                                showRecordingInfo(recordings.get(holder.getAdapterPosition()));
                                break;
                        }
                        // Every branch returns false, reporting the item as not consumed after its
                        // action has already run.
                        return false;
                    }
                });
                menu.show();
            }
        });

        // The parent view's selected and activated states follow the same flag, so any state-based
        // styling of that parent matches the check icon.
        if (selectedItems.get(index)) {
            holder.contactPhoto.setImageResource(R.drawable.ic_check_circle);
            ((View)holder.contactPhoto.getParent()).setSelected(true);
            ((View)holder.contactPhoto.getParent()).setActivated(true);
        } else {
            holder.contactPhoto.setImageDrawable(contactImageLoader.getContactPhoto(recordings.get(index).getPhoneNumber()));
            ((View)holder.contactPhoto.getParent()).setSelected(false);
            ((View)holder.contactPhoto.getParent()).setActivated(false);
        }
        holder.contactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending deletes are committed before any selection change, in the same order as
                // the row click and long click handlers.
                listener.commitPendingDeletes();
                listener.onSelectionChanged(holder, holder.getAdapterPosition());
            }
        });
        if (recordings.get(index).getCallState().contains("In")) {
            holder.callState.setImageResource(R.drawable.call_incoming_normal);
        } else {
            holder.callState.setImageResource(R.drawable.call_outgoing_normal);
        }

        // INVISIBLE keeps the lock's space in the layout, while the note below uses GONE and
        // collapses when empty.
        if (recordings.get(index).getLocked() == 1) {
            holder.lockFrame.setVisibility(View.VISIBLE);
        } else {
            holder.lockFrame.setVisibility(View.INVISIBLE);
        }

        holder.contactName.setText(recordings.get(index).getContactName());
        String note = recordings.get(index).getNote();
        if (note == null) {
            holder.note.setVisibility(View.GONE);
        } else if (note.contentEquals("")) {
            holder.note.setVisibility(View.GONE);
        } else {
            holder.note.setVisibility(View.VISIBLE);
            holder.note.setText(recordings.get(index).getNote());
        }
        holder.callDate.setText(DateUtils.getRelativeDateTimeString(context,
                (recordings.get(index).getCallTime()), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
        holder.callDuration.setText(formatDuration(recordings.get(index).getDuration()));
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    /**
     * The holder listens for clicks and long clicks on the whole row.
     */
    public class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView contactPhoto, callState, menuMore;
        private TextView contactName, callDate, callDuration, note;
        private FrameLayout lockFrame;
        private CardView cardView;

        public RecordingViewHolder(View view) {
            super(view);
            contactPhoto = (ImageView) view.findViewById(R.id.contactPhoto);
            lockFrame = (FrameLayout) view.findViewById(R.id.frame_layout_lock);
            callState = (ImageView) view.findViewById(R.id.callState);
            contactName = (TextView) view.findViewById(R.id.contact_name);
            callDate = (TextView) view.findViewById(R.id.callDate);
            callDuration = (TextView) view.findViewById(R.id.call_duration);
            contactPhoto = (ImageView) view.findViewById(R.id.contactPhoto);
            menuMore = (ImageView) view.findViewById(R.id.image_menu_more);
            note = (TextView) view.findViewById(R.id.note);
            cardView = (CardView) view.findViewById(R.id.record_card_view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.commitPendingDeletes();
            // While any row is selected, a tap adds or removes that row from the selection instead
            // of opening the recording.
            if (selectedItems.size() > 0) {
                listener.onSelectionChanged(this, getAdapterPosition());
            } else {
                listener.openRecording(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            listener.commitPendingDeletes();
            listener.onSelectionChanged(this, getAdapterPosition());
            // Consumes the long press, so that releasing the finger does not also click the row.
            return true;
        }
    }

    public void toggleSelection(RecordingViewHolder holder, int index) {
        // An absent key reads as false, so the first toggle of a row selects it.
        setSelected(holder, index, !selectedItems.get(index));
    }

    /**
     * The animation runs on the holder's view at once, then notifyItemChanged rebinds the row,
     * which sets the same photo and state from selectedItems.
     */
    public void setSelected(RecordingViewHolder holder, final int index, boolean selected) {
        if(selected) {
            selectedItems.put(index, true);
            animateSelected(holder);
        } else {
            selectedItems.delete(index);
            animateDeselected(holder);
        }
        AppLog.log("RecordingsRecyclerViewAdapter", "selected = " + String.valueOf(index));
        notifyItemChanged(index);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Returns the live array, so changes made by the caller change this adapter's selection.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void clearSelections() {
        AppLog.log("RecordingsRecyclerViewAdapter", "Size of selected = " + String.valueOf(selectedItems.size()) );
        // Walks from the end because each delete removes an entry and shifts later indices; with
        // keys {2, 5}, i=1 removes 5 and then i=0 removes 2.
        for(int i = selectedItems.size() -1 ; i >= 0; i--){
            int position = selectedItems.keyAt(i);
            AppLog.log("RecordingsRecyclerViewAdapter", "unselected = " + String.valueOf(position));
            selectedItems.delete(position);
            notifyItemChanged(position);
        }
        AppLog.log("RecordingsRecyclerViewAdapter", "Size of selected = " + String.valueOf(selectedItems.size()) );
    }

    public void selectAll() {
        // Marks every position from 0 to size-1 without animation; each rebind then shows the
        // check icon.
        for (int i = 0; i < recordings.size(); i++) {
            selectedItems.put(i, true);
            notifyItemChanged(i);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates RecordingViewHolder
        // instances.
        bindRecordingItem((RecordingViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
