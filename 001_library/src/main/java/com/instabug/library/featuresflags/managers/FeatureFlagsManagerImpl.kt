/*
 * Delegates to the flags store through the ordered executor under one key. A clear queued before a
 * fetch has therefore emptied the store by the time the fetch reads it.
 */
package com.instabug.library.featuresflags.managers

import com.instabug.library.featuresflags.caching.FeaturesFlagDBManager
import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsProvider
import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.util.threading.OrderedExecutorService
import java.util.concurrent.Future

/**
 * Runs every store operation on one queue of the ordered executor, so they apply in call order.
 */
internal class FeatureFlagsManagerImpl(
    private val configsProvider: FeatureFlagsConfigsProvider,
    private val dbManager: FeaturesFlagDBManager,
    private val orderedExecutor: OrderedExecutorService
) : FeatureFlagsManager {

    override fun clearCache() {
        orderedExecutor.execute(EXECUTION_KEY) { dbManager.deleteAll() }
    }

    override fun fetchFeatureFlags(): Future<List<IBGFeatureFlag>> =
        orderedExecutor.submit(EXECUTION_KEY) {
            // Trimming first means the returned flags fit the store limit read when the task runs;
            // a percentage of 1 asks for the whole limit.
            dbManager.trimToLimit(configsProvider.storeLimit)
            dbManager.fetchFlags(1f)
        }

    companion object {
        const val EXECUTION_KEY = "features_flags"
    }
}
