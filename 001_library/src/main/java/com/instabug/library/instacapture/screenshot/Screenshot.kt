/*
 * Exposes the window type from a RootViewInfo's layoutParams as windowType.
 */
package com.instabug.library.instacapture.screenshot

internal val RootViewInfo.windowType: Int get() = layoutParams.type
