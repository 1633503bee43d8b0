package com.instabug.library.util.overairversion

import com.instabug.library.internal.sharedpreferences.corePref

internal object OverAirVersionTypeStore {

    /**
     * This falls back to CODE_PUSH when nothing is stored. The handlers write it only after a
     * valid version has been saved.
     */
    var storedType: Int by corePref(
        "ib_over_air_type",
        OverAirVersionType.CODE_PUSH
    )

    /**
     * Validates a version string for OTA updates.
     *
     * Returns true if [version] is non-null and not blank; false otherwise.
     */
    fun isValidVersion(version: String?): Boolean = !version.isNullOrBlank()
}
