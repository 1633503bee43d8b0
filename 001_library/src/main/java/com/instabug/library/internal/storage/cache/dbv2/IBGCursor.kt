/*
 * Delegates every Cursor call to the wrapped cursor and adds reads by column name, which throw
 * when the column is absent.
 */
package com.instabug.library.internal.storage.cache.dbv2

import android.database.Cursor

class IBGCursor(cursor: Cursor) : Cursor by cursor

fun IBGCursor.getString(column: String): String = getString(getColumnIndexOrThrow(column))

fun IBGCursor.getLong(column: String): Long = getLong(getColumnIndexOrThrow(column))
