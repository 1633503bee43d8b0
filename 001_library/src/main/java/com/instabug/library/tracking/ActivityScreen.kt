package com.instabug.library.tracking

/**
 * A screen that owns a view of the window (a fragment's root view), and may hold child screens.
 */
internal interface ActivityScreen : Screen, ScreenNode {
    val viewHashCode: Int
}
