package com.instabug.library.screenshot

import android.app.Activity

/**
 * The activity while it can still show something: null once finishing or destroyed.
 */
internal val Activity.validatedActivity: Activity?
    get() = takeUnless { isFinishing || isDestroyed }
