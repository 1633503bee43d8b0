/*
 * Stores a CodePush over-the-air version in core preferences and appends it to app version
 * strings. update keeps a non-blank version, trimmed and cut to 30 characters, and records its
 * source type. A null or blank version writes the unset marker back instead. The preference key is
 * shared with the Expo handler.
 */
package com.instabug.library.util.overairversion

import com.instabug.library.internal.sharedpreferences.corePref
import com.instabug.library.util.InstabugSDKLogger

internal object CodePushVersionHandler : OverAirVersionHandler {

    var storedCodePushVersion: String by corePref(
        "ib_over_air_version",
        "IBG-OVER-AIR-VERSION-NOT-SET"
    )

    private fun String.truncateVersion(): String {
        val normalizedVersion = this.trim()
        return if (normalizedVersion.length > 30) {
            InstabugSDKLogger.w(
                "IBG-Core",
                "Code push string exceeds the 30 character limit. Extra trailing characters will be trimmed."
            )

            normalizedVersion.substring(0, 30)
        } else {
            normalizedVersion
        }
    }

    private fun resetVersion(isSetByUser: Boolean) {
        if (isSetByUser) {
            InstabugSDKLogger.w(
                "IBG-Core",
                "Code push string is empty. All sessions and reports will be sent with the default app version.",
            )
        }

        storedCodePushVersion = "IBG-OVER-AIR-VERSION-NOT-SET"
    }

    private fun saveVersion(version: String) {
        storedCodePushVersion = version
    }

    override fun update(version: String?, type: Int, isSetByUser: Boolean?) {
        // Null or blank input falls through to the elvis and resets. Valid input saves first and
        // then reaches the type store, because saveVersion returns Unit, not null.
        version?.takeIf { OverAirVersionTypeStore.isValidVersion(it) }
            ?.truncateVersion()
            ?.let { saveVersion(it) }
            ?.also { OverAirVersionTypeStore.storedType = type }
            ?: resetVersion(isSetByUser ?: false)
    }

    /**
     * With "v7" stored, appendVersion("2.1.0") yields "2.1.0+codepush:v7"; with the unset marker
     * it returns the input unchanged.
     */
    override fun appendVersion(version: String): String =
        storedCodePushVersion
            .takeIf { it != "IBG-OVER-AIR-VERSION-NOT-SET" }
            ?.let { "%s+codepush:%s".format(version, it) }
            ?: version
}
