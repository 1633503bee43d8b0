/*
 * Stores a version given with its type and a user flag, and appends the stored version to a base
 * version string.
 */
package com.instabug.library.util.overairversion

internal interface OverAirVersionHandler {
    fun update(version: String?, type: Int, isSetByUser: Boolean?)

    fun appendVersion(version: String): String
}
