package com.instabug.library.instacapture.screenshot

import android.graphics.Rect
import android.view.View
import android.view.WindowManager

/**
 * A window's root [view], where it sits on the screen and its window attributes.
 */
internal class RootViewInfo(
    val view: View,
    val rect: Rect,
    val layoutParams: WindowManager.LayoutParams
)
