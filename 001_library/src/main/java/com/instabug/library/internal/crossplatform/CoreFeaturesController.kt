package com.instabug.library.internal.crossplatform

/**
 * Told when the core features' configuration changed.
 */
internal interface CoreFeaturesController {
    fun notifyFeaturesStateChanged()
}
