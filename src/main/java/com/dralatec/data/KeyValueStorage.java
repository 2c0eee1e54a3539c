/*
 * Stores string pairs in one SQLite table whose key column is the primary key, reached through an
 * SQLiteOpenHelper built on first use for DralatecApp's context. Every read and write goes through
 * db() inside a method synchronized on the class, so calls from different threads run one at a
 * time. Pattern methods use SQLite GLOB, which is case-sensitive and reads "*" as any run of
 * characters and "?" as one character, so "event.*" matches "event.1" but not "Event.1". The
 * NonEncrypted setters and deleters simply call setValue and deleteKeyValue.
 */
package com.dralatec.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dralatec.DralatecApp;

import java.util.HashMap;

/**
 * The SDK's string key-value storage: one SQLite table in the app's database. Query patterns are
 * a key prefix with "*", which stands for any run of characters.
 */
public class KeyValueStorage {

    private static final String DB_NAME = "dralatec.kv.db";
    private static final String TABLE = "kv_store";
    private static final String COL_KEY = "key";
    private static final String COL_VALUE = "value";

    private static SQLiteOpenHelper sHelper = null;
    private static Context sHelperContext = null;

    private static synchronized SQLiteDatabase db() {
        Context context = DralatecApp.getAppContext();
        // One helper per application context, opened on first use.
        if (sHelper == null || sHelperContext != context) {
            sHelperContext = context;
            // With version 1 and an empty onUpgrade, onCreate makes the table only when the
            // database file is new, and no migration ever runs.
            sHelper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (" + COL_KEY + " TEXT PRIMARY KEY, "
                            + COL_VALUE + " TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sHelper.getWritableDatabase();
    }

    public static synchronized String getValue(String key) {
        Cursor cursor = db().query(TABLE, new String[]{COL_VALUE}, COL_KEY + " = ?",
                new String[]{key}, null, null, null);
        try {
            // A missing key gives null, which ItemStateStorage.get turns into an empty object.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static synchronized void setValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(COL_KEY, key);
        values.put(COL_VALUE, value);
        // CONFLICT_REPLACE deletes any row with the same key before inserting, so setting an
        // existing key overwrites its value instead of failing.
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static synchronized void deleteKeyValue(String key) {
        db().delete(TABLE, COL_KEY + " = ?", new String[]{key});
    }

    public static void setNonEncryptedKeyValue(String key, String value) {
        setValue(key, value);
    }

    public static void deleteNonEncryptedKeyValue(String key) {
        deleteKeyValue(key);
    }

    public static synchronized int getCountForNonEncryptedQuery(String query) {
        // The pattern is bound as a parameter, so only its GLOB characters matter; COUNT(*)
        // returns one row, and the 0 covers an empty cursor.
        Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + COL_KEY
                + " GLOB ?", new String[]{query});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the value of the oldest entry matching the query, or null when none does
     */
    public static synchronized String getOneForNonEncryptedQuery(String query) {
        // Ordering by rowid and taking one row gives the earliest inserted match, so fetching and
        // deleting in turn walks the matches in insertion order.
        Cursor cursor = db().rawQuery("SELECT " + COL_VALUE + " FROM " + TABLE + " WHERE "
                + COL_KEY + " GLOB ? ORDER BY rowid LIMIT 1", new String[]{query});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Keys are unique in the table, so no map entry is overwritten; the HashMap does not keep the
     * row order.
     */
    public static synchronized HashMap<String, String> getNonEncryptedQueryValues(String query) {
        HashMap<String, String> result = new HashMap<String, String>();
        Cursor cursor = db().rawQuery("SELECT " + COL_KEY + ", " + COL_VALUE + " FROM " + TABLE
                + " WHERE " + COL_KEY + " GLOB ?", new String[]{query});
        try {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
