package com.instabug.library.internal.crossplatform

import com.instabug.library.networkinterception.NetworkInterceptionServiceLocator
import com.instabug.library.sessionreplay.di.SessionReplayModule
import com.instabug.library.util.threading.PoolProvider

/**
 * Builds [CoreFeaturesState] snapshots from the current [NetworkInterceptionServiceLocator] /
 * [SessionReplayModule] configurations on demand, without caching, and holds at most one
 * [FeaturesStateListener].
 */
internal object CoreFeaturesStateManager : CoreFeaturesController {

    /**
     * The registered features-state listener, or `null` when none is set.
     */
    @Volatile
    private var listener: FeaturesStateListener? = null

    /**
     * Configuration is read on every call. Unrecognised feature Ints return false rather than
     * throwing.
     */
    private fun isFeatureEnabledInternal(
        @CoreFeature feature: Int,
    ): Boolean {
        val configProvider = NetworkInterceptionServiceLocator.configurationProvider
        return when (feature) {
            CoreFeature.W3C_EXTERNAL_TRACE_ID ->
                configProvider.isW3CNetworkExternalTraceIdEnabled()

            CoreFeature.W3C_ATTACHING_GENERATED_HEADER ->
                configProvider.isAttachingGeneratedW3CExternalTraceIdEnabled()

            CoreFeature.W3C_ATTACHING_CAPTURED_HEADER ->
                configProvider.isAttachingCapturedW3CExternalTraceIdEnabled()

            else -> false
        }
    }

    /**
     * Each flag is queried separately. If configuration changes during the build, the snapshot may
     * mix old and new values.
     */
    private fun buildFeaturesState(): CoreFeaturesState {
        val configProvider = NetworkInterceptionServiceLocator.configurationProvider
        return CoreFeaturesState(
            configProvider.isW3CNetworkExternalTraceIdEnabled(),
            configProvider.isAttachingGeneratedW3CExternalTraceIdEnabled(),
            configProvider.isAttachingCapturedW3CExternalTraceIdEnabled(),
            getNetworkLogCharLimit()
        )
    }

    /**
     * Returns the current network log character limit from the session replay configurations.
     */
    fun getNetworkLogCharLimit(): Int = SessionReplayModule.replayConfigurations.getNetworkLogCharLimit()

    /**
     * Checks the feature on an IO thread and passes the result to [callback].
     */
    fun isFeatureEnabledAsync(
        @CoreFeature feature: Int,
        callback: FeatureStateCallback,
    ) {
        // The callback is invoked on the IO pool thread, so receivers must not assume the main
        // thread.
        PoolProvider.postIOTask {
            callback.invoke(isFeatureEnabledInternal(feature))
        }
    }

    fun isFeatureEnabled(
        @CoreFeature feature: Int,
    ): Boolean = isFeatureEnabledInternal(feature)

    /**
     * Registers (or replaces) the cross-platform features-state listener. Passing `null` clears
     * the slot.
     */
    fun setFeaturesStateListener(listener: FeaturesStateListener?) {
        // The field is @Volatile, so a new or cleared listener is visible to whichever thread
        // calls notifyFeaturesStateChanged.
        this.listener = listener
    }

    /**
     * Passes a fresh [CoreFeaturesState] to the registered listener, if any.
     */
    override fun notifyFeaturesStateChanged() {
        // The listener is read once through ?., so a concurrent clear cannot throw here. The
        // snapshot is built on the caller's thread, and only when a listener is set.
        listener?.invoke(buildFeaturesState())
    }
}
