package com.instabug.library.util.overairversion

/**
 * Handles updating the version metadata for over-the-air updates (CodePush or Expo).
 *
 * Delegates the actual update logic to a type-specific [OverAirVersionHandler] obtained
 * from the injected [OverAirVersionHandlerFactory].
 */
internal class OverAirVersionUpdater(
    private val onAirVersionHandlerFactory: OverAirVersionHandlerFactory
) {
    /**
     * type both selects the handler and is passed on, so the handler can store it once a valid
     * version is saved.
     */
    fun update(
        /**
         * The OTA version string to be set. Pass null to clear the current OTA version.
         */
        version: String?,
        /**
         * The type identifying the OTA source.
         *
         * Use [OverAirVersionType.CODE_PUSH] for CodePush or [OverAirVersionType.EXPO] for Expo.
         */
        type: Int,
        /**
         * Internal flag for logging reset behavior.
         *
         * Set to true to surface additional logs when the OTA version is cleared. Null is treated as false.
         */
        isSetByUser: Boolean?
    ) = onAirVersionHandlerFactory.create(type).update(version, type, isSetByUser)
}
