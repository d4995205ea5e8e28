/*
 * Stores schedule rows in the schedules table of schedules.db. Each row holds a days-of-week text,
 * an hour and minute, a command and a post command, a last-run value, an enabled flag and a
 * filter. The usage order matches the app table class: construct with a Context, open, call the
 * query and update methods on the shared mDb handle, then close. Rows are keyed by an
 * autoincrement _id that getLastID can read back after an insert.
 */
package com.valdaza.app.manager.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DBSchedules {

    private static final int DATABASE_VERSION = 1;

    // Database
    public static final String DATABASE_TABLE = "schedules";
    public static final String DATABASE_NAME = "schedules.db";
    /**
     * The order here matches the INDEX_ constants below, which is what cursor readers rely on.
     */
    public static final String[] KEYS = { "_id", "days_of_week", "hour_of_day",
            "min_of_hour", "cmd", "post_cmd", "last_run", "enabled", "filter" };

    // Data members
    public static final String KEY_ROWID = "_id";
    public static final String KEY_DAY_OF_WEEK = "days_of_week";
    public static final String KEY_HOUR_OF_DAY = "hour_of_day";
    public static final String KEY_MIN_OF_HOUR = "min_of_hour";
    public static final String KEY_CMD = "cmd";
    public static final String KEY_POST_CMD = "post_cmd";
    public static final String KEY_LAST_RUN = "last_run";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_FILTER = "filter";

    // Data members indexes
    public static final int INDEX_ROWID = 0;
    public static final int INDEX_DAY_OF_WEEK = 1;
    public static final int INDEX_HOUR_OF_DAY = 2;
    public static final int INDEX_MIN_OF_HOUR = 3;
    public static final int INDEX_CMD = 4;
    public static final int INDEX_POST_CMD = 5;
    public static final int INDEX_LAST_RUN = 6;
    public static final int INDEX_ENABLED = 7;
    public static final int INDEX_FILTER = 8;

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // With autoincrement, SQLite keeps the highest issued _id in sqlite_sequence and never
            // reuses the ids of deleted rows.
            db.execSQL("create table "
                    + DATABASE_TABLE
                    + "( "
                    + KEY_ROWID
                    + " integer primary key autoincrement, "
                    + KEY_DAY_OF_WEEK
                    + " text, "
                    + KEY_HOUR_OF_DAY
                    + " integer, "
                    + KEY_MIN_OF_HOUR
                    + " integer, "
                    + KEY_CMD
                    + " text, "
                    + KEY_POST_CMD
                    + " text, "
                    + KEY_LAST_RUN
                    + " integer, "
                    + KEY_ENABLED
                    + " integer, "
                    + KEY_FILTER + " text);");
        }

        /**
         * This does nothing, so raising DATABASE_VERSION leaves the existing table as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            
        }
    }

    public DBSchedules(Context ctx) {
        mCtx = ctx;
    }

    public void close() {
        if (mDb != null) {
            mDbHelper.close();
        }
    }

    /**
     * _id is left out, so SQLite assigns the next id. The return value is that id, or -1 when the
     * insert fails.
     */
    public long createSchedule(String daysOfWeek, int hourOfDay,
            int minOfHour, String cmd, String postCmd, long lastRun,
            int enabled, String filter) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DAY_OF_WEEK, daysOfWeek);
        initialValues.put(KEY_HOUR_OF_DAY, hourOfDay);
        initialValues.put(KEY_MIN_OF_HOUR, minOfHour);
        initialValues.put(KEY_CMD, cmd);
        initialValues.put(KEY_POST_CMD, postCmd);
        initialValues.put(KEY_LAST_RUN, lastRun);
        initialValues.put(KEY_ENABLED, enabled);
        initialValues.put(KEY_FILTER, filter);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * The id goes into the clause as a quoted literal rather than a bound argument. This returns
     * true if a row was removed.
     */
    public boolean deleteSchedule(int rowId) {
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + "'" + rowId + "'",
                null) > 0;
    }

    public boolean deleteAllSchedule() {
        return mDb.delete(DATABASE_TABLE, null, null) > 0;
    }

    public Cursor fetchAllSchedules() {
        return mDb.query(DATABASE_TABLE, KEYS, null, null, null, null, null);
    }

    /**
     * Reads seq from the first sqlite_sequence row. schedules is the only autoincrement table in
     * this file, so that value is the highest _id ever issued, and it stays even after that row is
     * deleted. Before any insert the sequence table has no row and -1 comes back. The cursor is
     * closed in both cases.
     */
    public int getLastID() {
        int id = -1;

        Cursor c = mDb.rawQuery("SELECT seq FROM sqlite_sequence", null);
        if (c != null && c.moveToFirst()) {
            id = c.getInt(0);
        }
        if (c != null) c.close();

        return id;
    }

    /**
     * This reopens read-write if close was called. The cursor is moved to the first row, or stays
     * empty when no row has that id.
     */
    public Cursor fetchSchedule(int rowId) throws SQLException {
        if (!mDb.isOpen()) {
            open(true);
        }
        Cursor cursor = mDb.query(true, DATABASE_TABLE, KEYS, KEY_ROWID + "="
                + "\'" + rowId + "\'", null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public DBSchedules open(Boolean rw) throws SQLException {

        // Close existing
        if (mDb != null) {
            mDbHelper.close();
        }

        File dbFile = mCtx.getDatabasePath(DATABASE_NAME);

        // Ensure permissions are set
        if (!dbFile.canWrite() && dbFile.exists()) {
            Log.i("SQL", "Fixing permissions on DB file");
            CMDProcessor cmd = new CMDProcessor();
            // Unlike the app store's open, an unwritable existing file only gets chmod 660 through
            // the sh member, with no change of owner.
            cmd.sh.runWaitFor("chmod 660 " + dbFile);
        }

        mDbHelper = new DatabaseHelper(mCtx);
        if (rw) {
            mDb = mDbHelper.getWritableDatabase();
        } else {
            mDb = mDbHelper.getReadableDatabase();
        }
        return this;
    }

    /**
     * True is stored as 1 and false as 0. This returns false when no row has that id.
     */
    public boolean updateEnabledSetting(int rowId, boolean enabled) {
        int enabledSetting;
        if (enabled) {
            enabledSetting = 1;
        } else {
            enabledSetting = 0;
        }

        ContentValues args = new ContentValues();
        args.put(KEY_ENABLED, enabledSetting);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * field is used as the column name exactly as given. Only String, Integer and Long values are
     * written, and any other type, including null, returns false without touching the table. For
     * example, updateField(3, KEY_ENABLED, 1) autoboxes 1 to an Integer and sets enabled on row 3.
     */
    public boolean updateField(int rowId, String field, Object value) {
        ContentValues args = new ContentValues();

        if (value instanceof String) {
            args.put(field, (String) value);
        } else if (value instanceof Integer) {
            args.put(field, (Integer) value);
        } else if (value instanceof Long) {
            args.put(field, (Long) value);
        } else {
            return false;
        }

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Overwrites every column except _id and returns true only if a row with that id existed.
     */
    public boolean updateSchedule(int rowId, String daysOfWeek,
            int hourOfDay, int minOfHour, String cmd, String postCmd,
            long lastRun, int enabled, String filter) {

        ContentValues args = new ContentValues();
        args.put(KEY_DAY_OF_WEEK, daysOfWeek);
        args.put(KEY_HOUR_OF_DAY, hourOfDay);
        args.put(KEY_MIN_OF_HOUR, minOfHour);
        args.put(KEY_CMD, cmd);
        args.put(KEY_POST_CMD, postCmd);
        args.put(KEY_LAST_RUN, lastRun);
        args.put(KEY_ENABLED, enabled);
        args.put(KEY_FILTER, filter);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

}
