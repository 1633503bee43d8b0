/*
 * Derives a screen name string from the screen tree it is given.
 */
package com.instabug.library.tracking

internal interface ScreenNameProvider {
    fun resolveScreenName(screensRoot: ScreenNode): String
}
