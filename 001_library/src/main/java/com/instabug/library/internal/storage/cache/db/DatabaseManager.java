/*
 * Lazily builds one holder of the database helper from the SDK's application context, then hands
 * out wrappers over its writable database.
 */
package com.instabug.library.internal.storage.cache.db;

import android.content.Context;

import com.instabug.library.Instabug;

/**
 * Opens the SDK's one shared database.
 */
public class DatabaseManager {

    private static volatile DatabaseManager instance;

    private final InstabugDbHelper helper;

    private DatabaseManager(Context context) {
        helper = new InstabugDbHelper(context);
    }

    public static DatabaseManager getInstance() {
        // Double-checked locking: the volatile read skips the lock once the instance is set, and
        // the second check inside the lock stops two threads both constructing it.
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    Context context = Instabug.getApplicationContext();
                    // Nothing is cached on failure, so a later call retries once a context exists.
                    if (context == null) {
                        throw new IllegalStateException("The SDK database needs the SDK to be built first");
                    }
                    instance = new DatabaseManager(context);
                }
            }
        }
        return instance;
    }

    public SQLiteDatabaseWrapper openDatabase() {
        return new SQLiteDatabaseWrapper(helper.getWritableDatabase());
    }
}
