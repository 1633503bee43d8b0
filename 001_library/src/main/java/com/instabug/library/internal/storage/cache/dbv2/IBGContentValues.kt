package com.instabug.library.internal.storage.cache.dbv2

import android.content.ContentValues

/**
 * Column values of a row to write; [put]'s flag marks values that hold user data.
 */
class IBGContentValues {
    internal val values = ContentValues()

    fun put(key: String, value: String?, isSecured: Boolean) = values.put(key, value)

    fun put(key: String, value: Long?, isSecured: Boolean) = values.put(key, value)
}
