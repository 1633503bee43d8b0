/*
 * Receives a new CoreFeaturesState snapshot whenever the manager notifies a change.
 */
package com.instabug.library.internal.crossplatform

fun interface FeaturesStateListener {
    fun invoke(featuresState: CoreFeaturesState)
}
