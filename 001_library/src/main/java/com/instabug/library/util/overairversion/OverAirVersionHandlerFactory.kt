/*
 * Picks the handler for a version type: EXPO gets ExpoVersionHandler, and every other type value,
 * known or not, gets CodePushVersionHandler.
 */
package com.instabug.library.util.overairversion

import com.instabug.library.factory.ParameterizedFactory

internal class OverAirVersionHandlerFactory : ParameterizedFactory<Int, OverAirVersionHandler> {
    override fun create(type: Int): OverAirVersionHandler =
        if (type == OverAirVersionType.EXPO) ExpoVersionHandler else CodePushVersionHandler
}
