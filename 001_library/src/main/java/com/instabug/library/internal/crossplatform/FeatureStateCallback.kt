/*
 * Called with whether a feature is enabled.
 */
package com.instabug.library.internal.crossplatform

fun interface FeatureStateCallback {
    fun invoke(isEnabled: Boolean)
}
