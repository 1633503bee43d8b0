package com.instabug.library.internal.storage.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.Nullable;

import com.instabug.library.model.State;
import com.instabug.library.model.UserAttributes;
import com.instabug.library.util.InstabugSDKLogger;

import java.util.HashMap;

import org.json.JSONException;

public class UserAttributesDbHelper {
    public synchronized static long insert(String key, String value) {
        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("key",key);
            values.put("value",value);


            // Only a -1 result falls back to an update, so the id returned stays -1 even when the
            // update changed the row.
            long id =  db.insertWithOnConflict("user_attributes_table", null, values);
            // Insert failed (e.g. key already exists), so update the existing row instead
            if(id == -1)
                update(key,value);
            db.setTransactionSuccessful();

            return id;
        } finally {
            db.endTransaction();
            db.close();
        }
    }


    /**
     * The WHERE clause matches any key containing this text, so "name" also hits "username"; with
     * several matches the first row the cursor yields wins. Returns null when nothing matches.
     */
    public static String retrieve(String key) {
        String result = null;
        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.query(
                "user_attributes_table",                     // The table to query
                new String[]{"value"},           // The array of columns to return (pass null to get all)
                "key LIKE ?",          // The columns for the WHERE clause
                new String[] { "%" + key + "%" },          // The values for the WHERE clause
                null,                                      // don't group the rows
                null,                                      // don't filter by row groups
                null                                       // The sort order
        );


        // Read before the try block, so an exception here leaves the cursor and database open.
        final int indexColumnValue = cursor.getColumnIndex("value");
        try {
            if (cursor.moveToFirst()) {
                result = cursor.getString(indexColumnValue);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Returns null rather than an empty map when the table has no rows, so callers must check for
     * null.
     */
    public static HashMap<String,String> retrieve() {
        HashMap<String,String> result = null;
        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.query(
                "user_attributes_table",                     // The table to query
                new String[]{"key", "value"},           // The array of columns to return (pass null to get all)
                null,          // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                                      // don't group the rows
                null,                                      // don't filter by row groups
                null                                       // The sort order
        );

        final int indexColumnKey = cursor.getColumnIndex("key");
        final int indexColumnValue = cursor.getColumnIndex("value");
        try {
            if (cursor.moveToFirst()) {
                result = new HashMap<>();
                do {
                    // A repeated key would overwrite the earlier value in the map.
                    result.put(cursor.getString(indexColumnKey), cursor.getString(indexColumnValue));
                } while (cursor.moveToNext());

            }
        } finally {
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Unlike retrieve(String), this matches the key exactly.
     */
    public static synchronized void delete(String key) {
        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();
        // Define 'where' part of query.
        String selection = "key = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { key };

        db.beginTransaction();
        try {
            db.delete("user_attributes_table", selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public static synchronized void deleteAll() {
        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();


        db.beginTransaction();
        try {
            db.delete("user_attributes_table", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Runs from inside insert's open transaction and reopens and closes the database itself, so it
     * depends on DatabaseManager allowing nested open calls on the same handle.
     */
    private synchronized static long update(String key, String value) {
        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();

        // Define 'where' part of query.
        String selection = "key = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { key };
        db.beginTransaction();
        try {
            // New value for one column
            ContentValues values = new ContentValues();
            // Rewriting the key with the same text leaves the key column unchanged; only the value
            // really changes.
            values.put("key", key);
            values.put("value",value);
            // Update row.
            long count = db.update(
                    "user_attributes_table",
                    values,
                    selection,
                    selectionArgs);

            db.setTransactionSuccessful();

            // Number of rows changed; 0 when no row has this key.
            return count;
        } finally {
            db.endTransaction();
            db.close();
        }
    }


    @Nullable
    public static HashMap<String, String> getAll() {
        return UserAttributesDbHelper.retrieve();
    }


    public static String getUserAttributes() {
        // Stays "{}" when there are no attributes or when serialising fails, so callers always get
        // a JSON object string.
        String jsonBody = "{}";
        HashMap<String, String> userAttributes = UserAttributesDbHelper.getAll();
        if (userAttributes != null && userAttributes.size() != 0) {
            final UserAttributes userAttributesModel = new UserAttributes();
            userAttributesModel.setAttributes(userAttributes);

            try {
                jsonBody = userAttributesModel.toJson();
            } catch (JSONException e) {
                // The error is logged under State rather than this class.
                InstabugSDKLogger.e(State.class, "parsing user attributes got error: " + e.getMessage(), e);
            }
        }
        return jsonBody;
    }
}
