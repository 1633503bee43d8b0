/*
 * Lazily builds and caches the feature flags components, keyed by the string form of each
 * interface's class, and holds them only through weak references. Each synchronized getter returns
 * the cached instance while its referent is alive, and otherwise constructs and stores a new one.
 * The handler needs the provider and the manager, and the manager needs that same provider, the DB
 * manager and an ordered executor, so one call can build the whole graph. An instance no longer
 * held elsewhere can be collected, and the next call then returns a fresh one.
 */
package com.instabug.library.featuresflags.di

import androidx.annotation.VisibleForTesting
import com.instabug.library.featuresflags.caching.FeaturesFlagDBManager
import com.instabug.library.featuresflags.caching.FeaturesFlagsDbCache
import com.instabug.library.featuresflags.configs.CorePrefFeatureFlagsConfigsProvider
import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsHandler
import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsProvider
import com.instabug.library.featuresflags.configs.FeatureFlagsResponseHandler
import com.instabug.library.featuresflags.managers.FeatureFlagsManager
import com.instabug.library.featuresflags.managers.FeatureFlagsManagerImpl
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.util.threading.PoolProvider
import java.lang.ref.WeakReference
import java.util.LinkedHashMap

internal object FeaturesFlagServiceLocator {

    /**
     * An insertion-ordered map from class-name key to weak reference; a cleared referent is
     * treated as absent.
     */
    private val featureFlagObjectMap: MutableMap<String, WeakReference<Any?>> = LinkedHashMap()

    /**
     * provide the feature flags configs handler to the caller
     *
     */
    @JvmStatic
    @Synchronized
    fun getFeaturesFlagsConfigsHandler(): FeatureFlagsConfigsHandler {
        val key = FeatureFlagsConfigsHandler::class.toString()
        // The nested getters called here re-enter this object's monitor, which JVM locks allow, so
        // building dependencies under the lock does not block itself.
        return (getIfKeyRefExist(key) ?: FeatureFlagsResponseHandler(
            getFeaturesFlagsConfigsProvider(),
            getFeatureFlagsManager()
        ).apply {
            saveRefValues(key, this)
        }) as FeatureFlagsConfigsHandler
    }

    /**
     * provide the feature flags config provider of the features mode and size limit to the caller
     *
     */
    @JvmStatic
    @Synchronized
    fun getFeaturesFlagsConfigsProvider(): FeatureFlagsConfigsProvider {
        val key = FeatureFlagsConfigsProvider::class.toString()
        return (getIfKeyRefExist(key) ?: CorePrefFeatureFlagsConfigsProvider().apply {
            saveRefValues(key, this)
        }) as FeatureFlagsConfigsProvider
    }

    /**
     * provide the features flag db manager to the caller
     *
     */
    @JvmStatic
    @Synchronized
    fun getFeaturesFlagDBManager(): FeaturesFlagDBManager {
        val key = FeaturesFlagDBManager::class.toString()
        return (getIfKeyRefExist(key) ?: FeaturesFlagsDbCache(
            try {
                // Any exception from obtaining the database instance is swallowed, and the cache
                // is then built with null.
                IBGDbManager.getInstance()
            } catch (e: Exception) {
                null
            }
        ).apply {
            saveRefValues(key, this)
        }) as FeaturesFlagsDbCache
    }

    /**
     * provide the feature flags manager to the caller
     *
     */
    @JvmStatic
    @Synchronized
    fun getFeatureFlagsManager(): FeatureFlagsManager {
        val key = FeatureFlagsManager::class.toString()
        return (getIfKeyRefExist(key) ?: FeatureFlagsManagerImpl(
            getFeaturesFlagsConfigsProvider(),
            getFeaturesFlagDBManager(),
            PoolProvider.getInstance().getOrderedExecutor()
        ).apply {
            saveRefValues(key, this)
        }) as FeatureFlagsManager
    }

    private fun getIfKeyRefExist(key: String): Any? = featureFlagObjectMap[key]?.get()

    private fun saveRefValues(key: String, value: Any) {
        featureFlagObjectMap[key] = WeakReference(value)
    }

    /**
     * used for testing to reset the map.
     *
     */
    @VisibleForTesting
    fun reset() {
        // Drops every cached reference, so the next getter calls build new instances.
        featureFlagObjectMap.clear()
    }
}
