/*
 * Stores call recordings and filtered phone numbers in a SQLite database named "callRecorder" at
 * schema version 4, using tables tbl_records and tbl_recording_filter. Reads build CallRecord and
 * FilterEntry objects from cursor rows by column position, so the column order in the CREATE
 * statements matters. Inserting a record also looks up the contact name and measures the audio
 * file with MediaPlayer. Most methods open the database, do one operation and close it; onCreate
 * and onUpgrade bring older files up to the current columns.
 */
package polis.app.callrecorder.storage2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.filter.FilterEntry;

public class CallRecordDatabase extends SQLiteOpenHelper {

    /**
     * Used for contact lookups, the localized "hidden" label and filter phone numbers.
     */
    private Context context;

    public CallRecordDatabase(Context context) {
        // Version 4 drives onUpgrade: opening a file at an older version runs the matching branch
        // there.
        super(context, "callRecorder", null, 4);
        this.context = context;
    }

    /**
     * Version 1 to 2 step; rows that existed before get NULL in call_duration, since the column
     * has no default.
     */
    private void addCallDurationColumn(SQLiteDatabase db) {
        String TABLE_RECORDS = "tbl_records";
        final String COLUMN_DURATION = "call_duration";

        String addDurationColumn = "ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + COLUMN_DURATION + " INTEGER";
        db.execSQL(addDurationColumn);
    }

    /**
     * Version 2 to 3 step; note and cloud are appended in that order, the same order they have in
     * the CREATE statement in onCreate.
     */
    private void upgradeToV3(SQLiteDatabase db) {
        // Add "Note" column to tbl_records table
        String addNoteColumn = "ALTER TABLE tbl_records ADD COLUMN note TEXT";
        db.execSQL(addNoteColumn);
        // Add "Cloud" column to tbl_records table
        String addCloudColumn = "ALTER TABLE tbl_records ADD COLUMN cloud INTEGER DEFAULT 0";
        db.execSQL(addCloudColumn);
        // Create table for storing phone numbers for call filtering feature
        String CREATE_FILTER_TABLE = "CREATE TABLE tbl_recording_filter(id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,state INTEGER DEFAULT 0);";
        db.execSQL(CREATE_FILTER_TABLE);
    }

    /**
     * The player is released on every path. Any failure returns 0.
     */
    private int getAudioDuration(String filePath) {
        // The result is MediaPlayer's length in milliseconds and stays 0 if setDataSource or
        // prepare throws, for example on a missing or unreadable file.
        int duration = 0;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(filePath);
            mp.prepare();
            duration = mp.getDuration();
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();
            AppLog.log("DB", "!!!duration = " + String.valueOf(duration));
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            AppLog.log("DB", e.toString());
        } finally {
            mp.release();
        }
        return duration;
    }

    /**
     * Version 3 to 4 step; dropbox and google_drive are appended after cloud, matching positions
     * 10 and 11 read by the record queries, and existing rows get 0.
     */
    private void addCloudStorageColumns(SQLiteDatabase db) {
        String addDropboxColumn = "ALTER TABLE tbl_records ADD COLUMN dropbox INTEGER DEFAULT 0";
        String addGoogleDriveColumn = "ALTER TABLE tbl_records ADD COLUMN google_drive INTEGER DEFAULT 0";

        db.execSQL(addDropboxColumn);
        db.execSQL(addGoogleDriveColumn);
    }

    /**
     * Matches the text anywhere in contact name, number or note, newest call first. Example: "55"
     * becomes the pattern "%55%", bound to all three placeholders, and finds a number such as
     * "+15551234".
     */
    public ArrayList<CallRecord> searchRecords(String searchString) {
        // SQLite's LIKE ignores case for ASCII letters, so "anna" also finds "Anna".
        String selectQuery = "SELECT  * FROM tbl_records WHERE contact_name LIKE ?" + " OR " + "phone_number LIKE ? OR note LIKE ? ORDER BY call_time DESC";
        String pattern = "%" + searchString + "%";
        ArrayList<CallRecord> foundedRecords = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{pattern, pattern, pattern});
        if (cursor.moveToFirst()) {
            do {
                CallRecord callRecord = new CallRecord();
                // Positions follow the CREATE statement: 0 id through 8 note, 9 cloud (not read),
                // 10 dropbox, 11 google_drive.
                callRecord.setId(Integer.parseInt(cursor.getString(0)));
                callRecord.setContactName(cursor.getString(1));
                callRecord.setPhoneNumber(cursor.getString(2));
                callRecord.setCallState(cursor.getString(3));
                callRecord.setCallTime(cursor.getLong(4));
                callRecord.setFileName(cursor.getString(5));
                callRecord.setLocked(cursor.getInt(6));
                callRecord.setDuration(cursor.getInt(7));
                callRecord.setNote(cursor.getString(8));
                callRecord.setDropbox(cursor.getInt(10));
                callRecord.setGoogleDrive(cursor.getInt(11));

                // Numbers stored as "hidden" get the localized label for display only; the row
                // itself is not changed.
                if (callRecord.getPhoneNumber().equals("hidden")) {
                    callRecord.setContactName(context.getString(R.string.hidden));
                }

                foundedRecords.add(callRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return foundedRecords;
    }

    /**
     * Returns an empty CallRecord, with id 0, when no row has this id.
     */
    public CallRecord getRecordById(long id) {
        CallRecord callRecord = new CallRecord();
        String selectQuery = "SELECT  * FROM tbl_records WHERE ID = " + id;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            callRecord.setId(Integer.parseInt(cursor.getString(0)));
            callRecord.setContactName(cursor.getString(1));
            callRecord.setPhoneNumber(cursor.getString(2));
            callRecord.setCallState(cursor.getString(3));
            callRecord.setCallTime(cursor.getLong(4));
            callRecord.setFileName(cursor.getString(5));
            callRecord.setLocked(cursor.getInt(6));
            callRecord.setDuration(cursor.getInt(7));
            callRecord.setNote(cursor.getString(8));
            callRecord.setDropbox(cursor.getInt(10));
            callRecord.setGoogleDrive(cursor.getInt(11));
        }
        cursor.close();
        return callRecord;
    }

    /**
     * Fills in contact name and duration, writes the row and returns the same object with its new
     * id. note is not written, and the cloud columns take their default of 0.
     * SQLiteDatabase.insert returns -1 on failure, and that then becomes the id.
     */
    public CallRecord insertRecord(CallRecord record) {
        SQLiteDatabase db = this.getWritableDatabase();
        long recordId;

        ContentValues values = new ContentValues();
        String contactName = new ContactImageLoader(context).getContactName(record.getPhoneNumber());

        // Stored name is "hidden" for a hidden number, the number itself when the lookup gives
        // "unknown", otherwise the contact name; a number with no contact is stored as its own
        // contact_name.
        if (record.getPhoneNumber().equals("hidden")) {
            values.put("contact_name", record.getPhoneNumber());
        } else {
            if (contactName.equals("unknown")) {
                values.put("contact_name", record.getPhoneNumber());
            } else {
                values.put("contact_name", contactName);
            }
        }
        // The returned object gets the raw lookup result, so it can hold "unknown" while the row
        // holds the number.
        record.setContactName(contactName);
        // Any duration already on the record is replaced by the file's measured length, 0 if the
        // file can't be read.
        record.setDuration(getAudioDuration(record.getFileName()));
        values.put("phone_number", record.getPhoneNumber());
        values.put("call_state", record.getCallState());
        values.put("call_time", record.getCallTime());
        values.put("file_name", record.getFileName());
        values.put("isLocked", record.getLocked());
        values.put("call_duration", record.getDuration());

        try {
            recordId = db.insert("tbl_records", null, values);
            record.setId(recordId);
        } finally {
            db.close();
        }
        return record;
    }

    /**
     * Returns null when the number is already filtered.
     */
    public FilterEntry insertFilter(FilterEntry filterEntry) {
        // Exact match on phone_number, so the same number written differently, such as with and
        // without a country code, counts as new.
        String selectQuery = "SELECT  * FROM tbl_recording_filter WHERE phone_number=?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(filterEntry.getPhoneNumber())});
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("phone_number", filterEntry.getPhoneNumber());
            // New filters start with state 0, the same as the column default.
            values.put("state", 0);
            try {
                long filterEntryId = db.insert("tbl_recording_filter", null, values);
                // The caller's entry gets the generated id and is returned; deleteFilter later
                // deletes by that id.
                filterEntry.setRecordId(filterEntryId);
            } finally {
                db.close();
            }
            cursor.close();
        } else {
            cursor.close();
            db.close();
            filterEntry = null;
        }
        return filterEntry;
    }

    /**
     * Drops and recreates both tables with the onCreate schemas, deleting every record and filter
     * row; the audio files named in file_name are not touched here.
     */
    public void recreateTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS tbl_records");
        String CREATE_RECORDS_TABLE = "CREATE TABLE tbl_records(id INTEGER PRIMARY KEY AUTOINCREMENT,contact_name TEXT,phone_number TEXT,call_state TEXT,call_time NUMERIC,file_name TEXT,isLocked INTEGER,call_duration INTEGER,note TEXT,cloud INTEGER DEFAULT 0,dropbox INTEGER DEFAULT 0,google_drive INTEGER DEFAULT 0);";
        db.execSQL(CREATE_RECORDS_TABLE);

        db.execSQL("DROP TABLE IF EXISTS tbl_recording_filter");
        String CREATE_FILTER_TABLE = "CREATE TABLE tbl_recording_filter(id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,state INTEGER DEFAULT 0);";
        db.execSQL(CREATE_FILTER_TABLE);
        db.close();
    }

    /**
     * Whole table, newest call first; an empty table gives an empty list.
     */
    public ArrayList<CallRecord> getAllRecords() {
        String selectQuery = "SELECT  * FROM tbl_records ORDER BY call_time DESC";
        ArrayList<CallRecord> callRecords = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                CallRecord callRecord = new CallRecord();
                callRecord.setId(Integer.parseInt(cursor.getString(0)));
                callRecord.setContactName(cursor.getString(1));
                callRecord.setPhoneNumber(cursor.getString(2));
                callRecord.setCallState(cursor.getString(3));
                callRecord.setCallTime(cursor.getLong(4));
                callRecord.setFileName(cursor.getString(5));
                callRecord.setLocked(cursor.getInt(6));
                callRecord.setDuration(cursor.getInt(7));
                callRecord.setNote(cursor.getString(8));
                callRecord.setDropbox(cursor.getInt(10));
                callRecord.setGoogleDrive(cursor.getInt(11));

                if (callRecord.getPhoneNumber().equals("hidden")) {
                    callRecord.setContactName(context.getString(R.string.hidden));
                }

                callRecords.add(callRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return callRecords;
    }

    /**
     * Deletes by id only; when no row has that id nothing changes, and the audio file is not
     * removed here.
     */
    public void deleteRecord(CallRecord callRecord) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("tbl_records", "id = ?", new String[]{String.valueOf(callRecord.getId())});
        db.close();
    }

    public void deleteFilter(FilterEntry filterEntry) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("tbl_recording_filter", "id = ?", new String[]{String.valueOf(filterEntry.getRecordId())});
        db.close();
    }

    /**
     * Substring match on file_name: "call_1" also matches "call_12.3gp", so true means some stored
     * name contains the text.
     */
    public boolean hasRecordWithFileName(String fileName) {
        String selectQuery = "SELECT  * FROM tbl_records WHERE file_name LIKE ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + fileName + "%"});
        boolean hasRecord;
        if (cursor.getCount() > 0) {
            cursor.close();
            hasRecord = true;
        } else {
            cursor.close();
            hasRecord = false;
        }
        return hasRecord;
    }

    /**
     * Newest by call_time; an empty table gives an empty CallRecord with id 0, and rows with equal
     * call_time come back in no set order.
     */
    public CallRecord getLatestRecord() {
        String selectQuery = "SELECT  * FROM tbl_records ORDER BY call_time DESC";
        CallRecord callRecord = new CallRecord();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            callRecord.setId(Integer.parseInt(cursor.getString(0)));
            callRecord.setContactName(cursor.getString(1));
            callRecord.setPhoneNumber(cursor.getString(2));
            callRecord.setCallState(cursor.getString(3));
            callRecord.setCallTime(cursor.getLong(4));
            callRecord.setFileName(cursor.getString(5));
            callRecord.setLocked(cursor.getInt(6));
            callRecord.setDuration(cursor.getInt(7));
            callRecord.setNote(cursor.getString(8));
            callRecord.setDropbox(cursor.getInt(10));
            callRecord.setGoogleDrive(cursor.getInt(11));
        }
        cursor.close();
        db.close();
        return callRecord;
    }

    /**
     * Overwrites every column except cloud for the row with this id, so a field left null on the
     * object is written as NULL.
     */
    public void updateRecord(CallRecord callRecord) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("contact_name", callRecord.getContactName());
        values.put("phone_number", callRecord.getPhoneNumber());
        values.put("call_state", callRecord.getCallState());
        values.put("call_time", callRecord.getCallTime());
        values.put("file_name", callRecord.getFileName());
        values.put("isLocked", callRecord.getLocked());
        values.put("call_duration", callRecord.getDuration());
        values.put("note", callRecord.getNote());
        values.put("dropbox", callRecord.getDropbox());
        values.put("google_drive", callRecord.getGoogleDrive());
        db.update("tbl_records", values, "id = ?", new String[]{String.valueOf(callRecord.getId())});
        db.close();
    }

    /**
     * Redoes the contact lookup for every row with the same naming rule as insertRecord, updating
     * each row while the cursor over the same table is still open.
     */
    public void updateContactNames() {
        String selectQuery = "SELECT  * FROM tbl_records";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                final String phoneNumber = cursor.getString(2);
                String contactName = new ContactImageLoader(context).getContactName(phoneNumber);
                ContentValues values = new ContentValues();
                if (phoneNumber.equals("hidden")) {
                    values.put("contact_name", phoneNumber);
                } else if (contactName.equals("unknown")) {
                    values.put("contact_name", phoneNumber);
                } else {
                    values.put("contact_name", contactName);
                }
                db.update("tbl_records", values, "id = ?", new String[]{String.valueOf(cursor.getString(0))});
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    /**
     * An empty where clause adds no WHERE, so every row gets cloud = 0; dropbox and google_drive
     * keep their values.
     */
    public void resetCloudFlags() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("cloud", 0);
            db.update("tbl_records", values, "", new String[]{});
        } finally {
            db.close();
        }
    }

    /**
     * Ordered by id, which under AUTOINCREMENT rises with each insert.
     */
    public ArrayList<FilterEntry> getAllFilters() {
        String selectQuery = "SELECT  * FROM tbl_recording_filter ORDER BY id";
        ArrayList<FilterEntry> filters = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                FilterEntry filterEntry = new FilterEntry();
                filterEntry.setRecordId(Integer.parseInt(cursor.getString(0)));
                filterEntry.setPhoneNumber(cursor.getString(1), context);
                filters.add(filterEntry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return filters;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates both tables, with the same statements recreateTables uses.
        String CREATE_RECORDS_TABLE = "CREATE TABLE tbl_records(id INTEGER PRIMARY KEY AUTOINCREMENT,contact_name TEXT,phone_number TEXT,call_state TEXT,call_time NUMERIC,file_name TEXT,isLocked INTEGER,call_duration INTEGER,note TEXT,cloud INTEGER DEFAULT 0,dropbox INTEGER DEFAULT 0,google_drive INTEGER DEFAULT 0);";
        // Dropping first lets onUpgrade fall back to this method on a file whose tables already
        // exist, where a bare CREATE TABLE would fail.
        db.execSQL("DROP TABLE IF EXISTS tbl_records");
        db.execSQL(CREATE_RECORDS_TABLE);

        db.execSQL("DROP TABLE IF EXISTS tbl_recording_filter");
        String CREATE_FILTER_TABLE = "CREATE TABLE tbl_recording_filter(id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,state INTEGER DEFAULT 0);";
        db.execSQL(CREATE_FILTER_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        final int v1 = 1;
        final int v2 = 2;
        final int v3 = 3;
        final int v4 = 4;

        if (newVersion == v2 && oldVersion == v1) {
            addCallDurationColumn(db);
        } else if (newVersion == v3 && oldVersion == v2) {
            upgradeToV3(db);
        } else if (newVersion == v3 && oldVersion == v1) {
            addCallDurationColumn(db);
            upgradeToV3(db);
        } else if (newVersion == v4 && oldVersion == v3) {
            addCloudStorageColumns(db);
        } else if (newVersion == v4 && oldVersion == v2) {
            upgradeToV3(db);
            addCloudStorageColumns(db);
        } else if (newVersion == v4 && oldVersion == v1) {
            addCallDurationColumn(db);
            upgradeToV3(db);
            addCloudStorageColumns(db);
        } else {
            onCreate(db);
        }
    }
}
