/*
 * Binds a list of filter entries to rows of a RecyclerView and lets the user remove one. Each row
 * shows the entry's display name and, when it differs, its number. A click or long click on a row
 * opens a dialog. Its delete button removes the entry from the call record database, then from the
 * shared list, then tells the view which position went away. The list is held by reference, so
 * changes its owner makes to it show up here once the adapter is notified.
 */
package polis.app.callrecorder.filter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.CallRecordDatabase;

public class FilterAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<FilterEntry> filters;

    /**
     * Holds only the most recently inflated row; each new row overwrites it.
     */
    private View rowView;

    public FilterAdapter(Context context, List<FilterEntry> filters) {
        this.context = context;
        this.filters = filters;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder is the only place holders are created.
        bindFilterItem((FilterItemHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    public FilterItemHolder inflateViewHolder(ViewGroup parent, int viewType) {
        rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_filter, parent, false);
        FilterItemHolder mh = new FilterItemHolder(rowView);
        return mh;
    }

    public void bindFilterItem(FilterItemHolder holder, int position) {
        holder.nameText.setText(filters.get(position).getDisplayName());
        // The number line is filled only when it differs from the name, i.e. when a contact name
        // was found, and cleared otherwise so that a recycled row shows no earlier number.
        if(!filters.get(position).getDisplayName().contentEquals(filters.get(position).getPhoneNumber()))
            holder.numberText.setText(filters.get(position).getPhoneNumber());
        else
            holder.numberText.setText("");
    }

    /**
     * The title is built from the entry at position when the dialog opens; the delete handler
     * looks the entry up again at that same position when pressed.
     */
    private void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (filters.get(position).getPhoneNumber().contentEquals(filters.get(position).getDisplayName())) {
            builder.setTitle(filters.get(position).getDisplayName());
        } else {
            builder.setTitle(filters.get(position).getDisplayName() + "\n" + filters.get(position).getPhoneNumber());
        }

        builder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CallRecordDatabase db = new CallRecordDatabase(context);
                db.deleteFilter(filters.get(position));
                // The database row is deleted first, then the list entry. notifyItemRemoved then
                // shifts later rows up without rebinding the whole list.
                filters.remove(position);
                notifyItemRemoved(position);
            }
        });
        // Cancel needs no action; the dialog just closes.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    public class FilterItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView nameText;
        private TextView numberText;

        public FilterItemHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.filter_item_contact_name);
            numberText = (TextView) itemView.findViewById(R.id.filter_item_phone_number);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View v) {
            confirmDelete(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            confirmDelete(getAdapterPosition());
            // Returning true consumes the long press, so the plain click handler does not also
            // fire.
            return true;
        }
    }
}
