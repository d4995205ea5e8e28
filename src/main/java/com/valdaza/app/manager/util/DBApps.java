/*
 * Stores one row per app package in the app_info table of apps.db, holding its name, source and
 * data paths, icon bytes, location, version, last-modified value and flags. A caller constructs it
 * with a Context and calls open, uses the create, update, delete and fetch methods, and then calls
 * close. All of those methods work on the shared mDb handle that open sets. Before opening, open
 * repairs the file's owner and mode when the file exists but is not writable, and the nested
 * helper creates the table on first use. Rows are matched by package_name.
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

public class DBApps {

    private static final int DATABASE_VERSION = 1;

    // Database
    public static final String DATABASE_TABLE = "app_info";
    public static final String DATABASE_NAME = "apps.db";
    /**
     * The order here matches the INDEX_ constants below, so columns of cursors from fetchAllApps
     * and fetchApp can be read by those indexes.
     */
    public static final String[] KEYS = { "app_name", "package_name",
            "source_dir", "data_dir", "app_icon", "location",
            "version_number", "version_name", "last_modified",
            "default_install_location", "package_enabled" };

    // Data members
    public static final String KEY_APP_NAME = "app_name";
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_SOURCE_DIR = "source_dir";
    public static final String KEY_DATA_DIR = "data_dir";
    public static final String KEY_APP_ICON = "app_icon";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_VERSION_NUMBER = "version_number";
    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_LAST_MODIFIED = "last_modified";
    public static final String KEY_DEFAULT_INSTALL_LOCATION = "default_install_location";
    public static final String KEY_PACKAGE_ENABLED = "package_enabled";

    // Data members indexes
    public static final int INDEX_APP_NAME = 0;
    public static final int INDEX_PACKAGE_NAME = 1;
    public static final int INDEX_SOURCE_DIR = 2;
    public static final int INDEX_DATA_DIR = 3;
    public static final int INDEX_APP_ICON = 4;
    public static final int INDEX_LOCATION = 5;
    public static final int INDEX_VERSION_NUMBER = 6;
    public static final int INDEX_VERSION_NAME = 7;
    public static final int INDEX_LAST_MODIFIED = 8;
    public static final int INDEX_DEFAULT_INSTALL_LOCATION = 9;
    public static final int INDEX_PACKAGE_ENABLED = 10;

    private final Context mCtx;
    /**
     * open replaces mDbHelper and mDb together. Every data method uses mDb, so open must run first
     * or the method throws NullPointerException.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table has no primary key or unique constraint, so the same package_name can
            // appear in several rows. app_icon keeps the raw image bytes as a blob.
            db.execSQL("create table " + DATABASE_TABLE + "("
                    + KEY_APP_NAME + " text, "
                    + KEY_PACKAGE_NAME + " text, "
                    + KEY_SOURCE_DIR + " text, " + KEY_DATA_DIR + " text, "
                    + KEY_APP_ICON + " blob, "
                    + KEY_LOCATION + " integer, "
                    + KEY_VERSION_NUMBER + " integer, "
                    + KEY_VERSION_NAME + " text, "
                    + KEY_LAST_MODIFIED + " integer, "
                    + KEY_DEFAULT_INSTALL_LOCATION + " integer, "
                    + KEY_PACKAGE_ENABLED + " integer);");
        }

        /**
         * This does nothing, so raising DATABASE_VERSION would run it and leave the existing table
         * unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    }

    public DBApps(Context ctx) {
        mCtx = ctx;
    }

    /**
     * The helper closes the database it handed out. mDb stays set, so fetchApp sees it closed and
     * reopens it, and a later open closes the helper first.
     */
    public void close() {
        if (mDb != null) {
            mDbHelper.close();
        }
    }

    /**
     * Inserts one row and returns its row id, or -1 when the insert fails. An existing row for the
     * same package is kept, so calling this twice gives two rows.
     */
    public long createApp(String appName, String packageName, String sourceDir,
            String dataDir, byte[] appIcon, int location,
            int versionNumber, String versionName, long lastModified,
            int defaultInstallLocation, int packageEnabled) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_APP_NAME, appName);
        initialValues.put(KEY_PACKAGE_NAME, packageName);
        initialValues.put(KEY_SOURCE_DIR, sourceDir);
        initialValues.put(KEY_DATA_DIR, dataDir);
        initialValues.put(KEY_APP_ICON, appIcon);
        initialValues.put(KEY_LOCATION, location);
        initialValues.put(KEY_VERSION_NUMBER, versionNumber);
        initialValues.put(KEY_VERSION_NAME, versionName);
        initialValues.put(KEY_LAST_MODIFIED, lastModified);
        initialValues.put(KEY_DEFAULT_INSTALL_LOCATION, defaultInstallLocation);
        initialValues.put(KEY_PACKAGE_ENABLED, packageEnabled);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Removes every row whose package_name equals key, bound as a parameter, and returns true if
     * at least one row went.
     */
    public boolean deleteApp(String key) {
        return mDb.delete(DATABASE_TABLE, KEY_PACKAGE_NAME + "=?",
                new String[] { String.valueOf(key) }) > 0;
    }

    /**
     * Returns false when the table was already empty.
     */
    public boolean deleteAllApps() {
        return mDb.delete(DATABASE_TABLE, null, null) > 0;
    }

    public Cursor fetchAllApps() {
        return mDb.query(DATABASE_TABLE, KEYS, null, null, null, null, null);
    }

    /**
     * If close was called, the database is reopened read-write first. With no match the cursor is
     * empty and moveToFirst leaves it unpositioned, so check getCount before reading columns.
     */
    public Cursor fetchApp(String key) throws SQLException {
        if (!mDb.isOpen()) {
            open(true);
        }
        Cursor cursor = mDb.query(true, DATABASE_TABLE, KEYS, KEY_PACKAGE_NAME
                + "=?", new String[] { String.valueOf(key) }, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * rw is unboxed, so it must not be null. True asks the helper for a writable database and
     * false for a readable one. Returning this lets a caller write new DBApps(ctx).open(true).
     */
    public DBApps open(Boolean rw) throws SQLException {

        // Close existing
        if (mDb != null) {
            mDbHelper.close();
        }

        File dbFile = mCtx.getDatabasePath(DATABASE_NAME);

        // Ensure permissions are set
        if (!dbFile.canWrite() && dbFile.exists()) {
            Log.i("SQL", "Fixing permissions on DB file");
            CMDProcessor cmd = new CMDProcessor();
            int uid = mCtx.getApplicationInfo().uid;
            cmd.su.runWaitFor("chown " + uid + ":" + uid + " " + dbFile);
            cmd.su.runWaitFor("chmod 660 " + dbFile);
        }

        // A new helper is built on each open, and it runs onCreate when the database is new.
        mDbHelper = new DatabaseHelper(mCtx);
        if (rw) {
            mDb = mDbHelper.getWritableDatabase();
        } else {
            mDb = mDbHelper.getReadableDatabase();
        }
        return this;
    }

    /**
     * packageName is both a new value and the row key, so this rewrites every column of the
     * matching rows but cannot change the package name. It returns false when no row has that
     * package.
     */
    public boolean updateApp(String appName, String packageName, String sourceDir,
            String dataDir, byte[] appIcon, int location, int versionNumber, String versionName,
            long lastModified, int defaultInstallLocation, int packageEnabled) {
        ContentValues args = new ContentValues();
        args.put(KEY_APP_NAME, appName);
        args.put(KEY_PACKAGE_NAME, packageName);
        args.put(KEY_SOURCE_DIR, sourceDir);
        args.put(KEY_DATA_DIR, dataDir);
        args.put(KEY_APP_ICON, appIcon);
        args.put(KEY_LOCATION, location);
        args.put(KEY_VERSION_NUMBER, versionNumber);
        args.put(KEY_VERSION_NAME, versionName);
        args.put(KEY_LAST_MODIFIED, lastModified);
        args.put(KEY_DEFAULT_INSTALL_LOCATION, defaultInstallLocation);
        args.put(KEY_PACKAGE_ENABLED, packageEnabled);

        return mDb.update(DATABASE_TABLE, args, KEY_PACKAGE_NAME + "=?",
                new String[] { String.valueOf(packageName) }) > 0;
    }

}
