/*
 * Stores an Expo over-the-air version under the same preference key as the CodePush handler and
 * appends it to app version strings. Valid versions are trimmed, cut to 36 characters and saved
 * along with their type. A null or blank version resets to the unset marker and always logs a
 * warning, whatever isSetByUser says.
 */
package com.instabug.library.util.overairversion

import com.instabug.library.internal.sharedpreferences.corePref
import com.instabug.library.util.InstabugSDKLogger

internal object ExpoVersionHandler : OverAirVersionHandler {

    var storedExpoVersion: String by corePref(
        "ib_over_air_version",
        "IBG-OVER-AIR-VERSION-NOT-SET"
    )

    private fun saveVersion(version: String) {
        storedExpoVersion = version
    }

    private fun String.truncateVersion(): String {
        val normalizedVersion = this.trim()
        // For example, a 40-character trimmed version keeps only its first 36 characters.
        return if (normalizedVersion.length > 36) {
            InstabugSDKLogger.w(
                "IBG-Core",
                "Expo version string exceeds the 36 character limit. Extra trailing characters will be trimmed."
            )

            normalizedVersion.substring(0, 36)
        } else {
            normalizedVersion
        }
    }

    private fun resetVersion() {
        InstabugSDKLogger.w(
            "IBG-Core",
            "Expo version string is empty. All sessions and reports will be sent with the default app version"
        )

        storedExpoVersion = "IBG-OVER-AIR-VERSION-NOT-SET"
    }

    override fun update(version: String?, type: Int, isSetByUser: Boolean?) {
        version.takeIf { OverAirVersionTypeStore.isValidVersion(it) }
            ?.truncateVersion()
            ?.let { saveVersion(it) }
            ?.also { OverAirVersionTypeStore.storedType = type }
            ?: resetVersion()
    }

    /**
     * With "42" stored, "1.0" becomes "1.0+expo:42".
     */
    override fun appendVersion(version: String): String =
        storedExpoVersion
            .takeIf { it != "IBG-OVER-AIR-VERSION-NOT-SET" }
            ?.let { "%s+expo:%s".format(version, it) }
            ?: version
}
