/*
 * Holds one filter number with its display name and decides whether a call's number passes the
 * user's filter settings. The display name comes from a contact lookup when the number is set,
 * falling back to the number itself.
 */
package polis.app.callrecorder.filter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.storage2.AppPreferences;
import polis.app.callrecorder.storage2.CallRecordDatabase;
import polis.app.callrecorder.storage2.ContactImageLoader;

public class FilterEntry {

    private long recordId;
    private String displayName = "";
    private String phoneNumber;

    public FilterEntry(){}

    public FilterEntry(String number, Context ctx){
        setPhoneNumber(number, ctx);
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    /**
     * Stores the number as given and looks up a contact name for it. When the lookup answers
     * "unknown", the number itself becomes the name, which is what the adapter's equal-text check
     * relies on.
     */
    public void setPhoneNumber(String mPhoneNumber, Context ctx) {
        phoneNumber = mPhoneNumber;
        ContactImageLoader loader = new ContactImageLoader(ctx);
        displayName = loader.getContactName(mPhoneNumber);
        if (displayName.equals("unknown")) {
            displayName = mPhoneNumber;
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }


    public String getDisplayName() {
        return displayName;
    }


    /**
     * Returns true when filtering is off. Otherwise the number is compared as exact text with
     * every stored filter: in white-list mode a listed number gives true, and in black-list mode a
     * listed number gives false.
     */
    public static boolean isFiltered(Context context, String number) {
        // A null number becomes empty text so contentEquals can be called on it.
        if (number == null) number = "";

        AppPreferences settings = AppPreferences.getInstance();
        settings.init(context);

        if (!settings.isFilterEnabled()) return true;

        List<FilterEntry> filters = new ArrayList<>();
        CallRecordDatabase db = new CallRecordDatabase(context);
        filters.addAll(db.getAllFilters());
        db.close();

        if (settings.isFilteringMethod()) {
            // white list
            for (FilterEntry f : filters) {
                if (f.getPhoneNumber().contentEquals(number)) {
                    return true;
                }
            }
            return false;
        } else {
            // black list
            for (FilterEntry f : filters) {
                if (f.getPhoneNumber().contentEquals(number)) {
                    return false;
                }
            }
            return true;
        }
    }
}
