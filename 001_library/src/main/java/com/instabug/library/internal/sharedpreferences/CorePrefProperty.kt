/*
 * Builds delegated properties that each read and write one key of the SDK's private "sdk"
 * preferences file. The typed getter or setter is picked from the runtime type of the default or
 * of the written value. The preferences are looked up on every access, so a property declared
 * before a context exists starts working once one does.
 */
package com.instabug.library.internal.sharedpreferences

import android.content.Context
import android.content.SharedPreferences
import com.instabug.library.Instabug
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private const val CORE_PREFERENCES = "sdk"

/**
 * A value kept in the SDK's shared preferences under [key]; [default] until one is written, and
 * while the SDK has no application context.
 */
class CorePrefProperty<T>(private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {

    private val preferences: SharedPreferences?
        get() = Instabug.getApplicationContext()?.getSharedPreferences(CORE_PREFERENCES, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val prefs = preferences ?: return default
        // The branch follows the runtime type of default, so a null default is always read through
        // getString.
        return when (default) {
            is Boolean -> prefs.getBoolean(key, default)
            is Int -> prefs.getInt(key, default)
            is Long -> prefs.getLong(key, default)
            is Float -> prefs.getFloat(key, default)
            else -> prefs.getString(key, default as String?)
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // With no context the write is dropped; apply() updates memory at once and saves to disk
        // in the background.
        val editor = preferences?.edit() ?: return
        // A null value reaches putString, which removes the key, so later reads give the default
        // again.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value as String?)
        }.apply()
    }
}

fun <T> corePref(key: String, default: T): ReadWriteProperty<Any?, T> = CorePrefProperty(key, default)

/**
 * Makes [corePref] properties for the keys a caller chooses.
 */
class CorePrefFactory {
    fun <T> create(key: String, default: T): ReadWriteProperty<Any?, T> = corePref(key, default)
}

fun corePrefFactory() = CorePrefFactory()
