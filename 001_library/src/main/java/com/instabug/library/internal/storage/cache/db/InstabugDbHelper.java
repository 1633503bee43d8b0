/*
 * Defines the SDK's SQLite file "sdk.db" at version 1 and creates its four tables the first time
 * that file is opened.
 */
package com.instabug.library.internal.storage.cache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database and its schema.
 */
public class InstabugDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sdk.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Run in order by onCreate; the TEXT primary keys make a second insert of the same key
     * conflict, and flags such as background and automatic are held as INTEGER because SQLite has
     * no boolean type.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE user_attributes_table (key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE features_flags (features_flags_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "features_flags_key TEXT, features_flags_value TEXT)",
            "CREATE TABLE session_replay_metadata (suuid TEXT PRIMARY KEY, start_time INTEGER, "
                    + "partial_id INTEGER, status TEXT)",
            "CREATE TABLE v3_sessions (session_id TEXT PRIMARY KEY, start_time INTEGER, background INTEGER, "
                    + "partial_id INTEGER, automatic INTEGER, duration INTEGER, rating_dialog_duration INTEGER)"
    };

    public InstabugDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLite calls this only when the file is first created, so an edit to SCHEMA reaches only
     * devices that have no database yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
