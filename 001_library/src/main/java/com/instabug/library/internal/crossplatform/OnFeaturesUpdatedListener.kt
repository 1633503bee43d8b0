package com.instabug.library.internal.crossplatform

/**
 * Told each time the SDK has applied a new features response.
 */
fun interface OnFeaturesUpdatedListener {
    fun onFeaturesUpdated()
}

/**
 * Holds the one [OnFeaturesUpdatedListener] and tells it when the features are updated.
 */
class OnFeaturesUpdatedHandler {
    @Volatile
    private var listener: OnFeaturesUpdatedListener? = null

    fun setListener(listener: OnFeaturesUpdatedListener?) {
        this.listener = listener
    }

    fun onFeaturesUpdated() {
        listener?.onFeaturesUpdated()
    }
}
