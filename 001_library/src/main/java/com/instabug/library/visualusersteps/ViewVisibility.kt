package com.instabug.library.visualusersteps

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.TextView
import com.instabug.library.interactionstracking.isViewPrivate

internal fun isVisible(view: View?): Boolean = view != null && view.isShown && view.width > 0 && view.height > 0

/**
 * Private views and password fields never lend their text to a step.
 */
internal fun isExcluded(view: TextView): Boolean =
    view.isViewPrivate || view.transformationMethod is PasswordTransformationMethod
