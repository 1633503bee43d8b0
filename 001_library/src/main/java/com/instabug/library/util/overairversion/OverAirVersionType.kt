package com.instabug.library.util.overairversion

/**
 * These values are persisted under "ib_over_air_type", with CODE_PUSH as the default. Changing
 * them would misread stored types.
 */
internal object OverAirVersionType {

    /**
     * Identifies versions sourced from CodePush.
     *
     * Use this value as the [type] parameter in
     * [OverAirVersionUpdater.update] to indicate
     * the over-the-air version originates from CodePush.
     */
    const val CODE_PUSH = 0

    /**
     * Identifies versions sourced from Expo.
     *
     * Use this value as the [type] parameter in
     * [OverAirVersionUpdater.update] to indicate
     * the over-the-air version originates from Expo.
     */
    const val EXPO = 1
}
