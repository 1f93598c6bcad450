/*
 * Keeps a table of failed-call records in a SQLite file, with static insert, count and getAll and
 * an instance clear. The constructor installs a shared helper built on the application context;
 * until one instance exists, insert drops its record, count gives 0 and getAll gives an empty
 * array. All access locks the class object, so clear and the static synchronized methods never run
 * at the same time.
 */
package net.telnorel.ggcarry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local log of failed backend calls, kept in the app's SQLite database until the login
 * screen uploads it. Each record is 7 strings: device model, client OS, url, method, request
 * headers, reply body, date and time. Creating an instance opens the database for the static
 * methods.
 */
public class ApiErrorLogDao {

    private static final String DATABASE_NAME = "api_error_log.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "api_error_log";
    /** Column names, in record order; also the keys of getAll's JSON objects. */
    private static final String[] COLUMNS = {"model", "clientOs", "url", "method", "headers", "body", "dateTime"};

    /**
     * Shared by all instances and static methods; replaced only when a constructor sees a
     * different application context, compared by identity.
     */
    private static Helper helper;
    private static Context helperContext;

    public ApiErrorLogDao(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (ApiErrorLogDao.class) {
            // Constructing again with the same application context keeps the existing helper, so
            // creating the DAO in several screens does not open a new one.
            if (helper == null || helperContext != appContext) {
                helper = new Helper(appContext);
                helperContext = appContext;
            }
        }
    }

    /** Adds one record. */
    public static synchronized void insert(String model, String clientOs, String url, String method,
                                           String headers, String body, String dateTime) {
        if (helper == null) {
            return;
        }
        // This order must match COLUMNS, because the loop pairs the two arrays by index.
        String[] values = {model, clientOs, url, method, headers, body, dateTime};
        ContentValues row = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            row.put(COLUMNS[i], values[i]);
        }
        helper.getWritableDatabase().insert(TABLE, null, row);
    }

    /** The number of records. */
    public static synchronized int count() {
        if (helper == null) {
            return 0;
        }
        // SQLite returns the count as a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE);
    }

    /**
     * All records, oldest first, as a JSON array of objects with the keys model, clientOs, url,
     * method, headers, body and dateTime (a missing value is "").
     */
    public static synchronized JSONArray getAll() {
        JSONArray all = new JSONArray();
        if (helper == null) {
            return all;
        }
        // Projecting COLUMNS puts them at cursor indexes 0 to 6 in key order, and sorting by the
        // autoincrement _id gives insertion order.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                JSONObject record = new JSONObject();
                for (int i = 0; i < COLUMNS.length; i++) {
                    String value = cursor.getString(i);
                    record.put(COLUMNS[i], value == null ? "" : value);
                }
                all.put(record);
            }
        } catch (JSONException e) {
            // put with a String value does not throw
        } finally {
            cursor.close();
        }
        return all;
    }

    /** Deletes every record. */
    public void clear() {
        // Locks the same class object that the static synchronized methods use, so it cannot run
        // while an insert or a read is in progress.
        synchronized (ApiErrorLogDao.class) {
            if (helper != null) {
                helper.getWritableDatabase().delete(TABLE, null, null);
            }
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "model TEXT, clientOs TEXT, url TEXT, method TEXT, headers TEXT, body TEXT, dateTime TEXT)");
        }

        /**
         * Only version 1 exists; onCreate runs only when the file is new, so changing the table
         * needs a higher DATABASE_VERSION and code here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
