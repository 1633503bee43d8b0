/*
 * Tints a progress bar's indeterminate drawable with a color, skipping bars that have none.
 */
package com.instabug.library.util.extenstions

import android.widget.ProgressBar
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

fun ProgressBar.setColor(@ColorInt color: Int) {
    indeterminateDrawable ?: return

    DrawableCompat.setTint(indeterminateDrawable, color)
}
