/*
 * Answers contact queries in tests once install has registered it. Lookup URIs receive the
 * caller's projection, with a row only for 5550100. Any other contacts URI receives a single
 * phone-number column with one row. Inserts, updates, deletes and type queries do nothing and
 * return null or 0.
 */
package polis.app.callrecorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * A contacts provider with one contact, "Alice" at 5550100, for the tests: phone lookups by
 * number and the picker's phone rows.
 */
public class FakeContacts extends ContentProvider {

    /**
     * Registered with Robolectric's resolver for the whole contacts authority, so every contacts
     * URI reaches query.
     */
    public static void install() {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new FakeContacts());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // PhoneLookup filter URIs have paths that begin with /phone_lookup/, and their last
        // segment is the decoded number.
        boolean lookup = uri.getPath().startsWith("/phone_lookup/");
        String[] columns = lookup ? projection : new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
        MatrixCursor cursor = new MatrixCursor(columns);
        // Non-lookup queries always receive the row, whatever their selection.
        if (!lookup || uri.getLastPathSegment().equals("5550100")) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // _ID becomes 1, DISPLAY_NAME becomes Alice, and every other column, such as the
                // number, becomes 5550100; getContactIcon therefore parses contact id 1.
                row[i] = columns[i].equals(ContactsContract.PhoneLookup._ID) ? "1"
                        : columns[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? "Alice" : "5550100";
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
