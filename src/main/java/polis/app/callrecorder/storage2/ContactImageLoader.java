/*
 * Queries the contacts provider's phone lookup for a number and reads one column of the first
 * match. getContactName and getContactIcon both go through lookup; the icon path reads the contact
 * id and opens that contact's photo stream. getContactPhoto wraps the icon as a Drawable or falls
 * back to the app's contact drawable. Failures are logged and turn into null or the defaults.
 */
package polis.app.callrecorder.storage2;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import java.io.InputStream;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;

/**
 * Looks up a phone number's contact name and photo in the contacts provider.
 */
public class ContactImageLoader {

    private Context context;

    public ContactImageLoader(Context context) {
        this.context = context;
    }

    /**
     * Reads one column of the contact matching the number, or null when there is none or no
     * provider answers.
     */
    private String lookup(String number, String column) {
        // The number is URI-encoded into the filter path. Only the requested column is projected,
        // so it sits at index 0. try-with-resources closes the cursor and accepts a null one.
        try (Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{column}, null, null, null)) {
            // When several contacts share the number, only the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // This also covers a missing contacts permission, which the resolver reports by
            // throwing; the result is then null.
            AppLog.log("ContactImageLoader", e.toString());
        }
        return null;
    }

    public String getContactName(String number) {
        String name = lookup(number, ContactsContract.PhoneLookup.DISPLAY_NAME);
        // For example, with FakeContacts installed, 5550100 gives Alice and any other number gives
        // "unknown".
        return name == null ? "unknown" : name;
    }

    /**
     * The contact's photo as a Bitmap for the notification, or null.
     */
    public Bitmap getContactIcon(String number) {
        String id = lookup(number, ContactsContract.PhoneLookup._ID);
        if (id == null) return null;
        // The PhoneLookup _ID comes back as text and is parsed to the contact id that
        // Contacts.CONTENT_URI expects.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
        try (InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri)) {
            // A contact without a photo yields a null stream and therefore a null bitmap.
            return photo == null ? null : BitmapFactory.decodeStream(photo);
        } catch (Exception e) {
            AppLog.log("ContactImageLoader", e.toString());
            return null;
        }
    }

    public Drawable getContactPhoto(String number) {
        Bitmap icon = getContactIcon(number);
        if (icon == null) {
            // The app's own contact drawable stands in whenever no photo could be read.
            return ContextCompat.getDrawable(context, R.drawable.ic_contact);
        }
        return new BitmapDrawable(context.getResources(), icon);
    }
}
