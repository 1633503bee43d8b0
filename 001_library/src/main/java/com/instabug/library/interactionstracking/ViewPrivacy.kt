package com.instabug.library.interactionstracking

import android.view.View
import com.instabug.library.settings.SettingsManager

/**
 * Whether [this] view is one of the private views registered in [SettingsManager].
 */
internal val View.isViewPrivate: Boolean
    get() {
        val privateViews = SettingsManager.getInstance().privateViews
        // Needs the very same instance. A different view with a matching id does not count, and
        // null entries are skipped.
        return privateViews.isNotEmpty() && privateViews.any { view ->
            view != null && view.id == id && view === this
        }
    }
