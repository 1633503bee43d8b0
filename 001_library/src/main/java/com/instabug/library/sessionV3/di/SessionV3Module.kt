package com.instabug.library.sessionV3.di

import com.instabug.library.InstabugNetworkJob
import com.instabug.library.core.eventbus.V3SessionSyncResultEventBus
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.sessionV3.cache.SessionCacheManager
import com.instabug.library.sessionV3.cache.SessionCacheManagerImpl
import com.instabug.library.sessionV3.configurations.V3SessionConfigurations
import com.instabug.library.sessionV3.providers.ForegroundChecker
import com.instabug.library.sessionV3.providers.ForegroundProvider
import com.instabug.library.sessionV3.ratingDialogDetection.RatingDialogDetector
import com.instabug.library.sessionV3.ratingDialogDetection.RatingDialogDetectorImpl
import com.instabug.library.sessionV3.sync.V3SessionSyncJob
import com.instabug.library.sessionreplay.di.SessionReplayModule

/**
 * Creates the V3 session objects once each and hands them out. Each lazy value is built on its
 * first use, so nothing here touches the database, settings or network until it is asked for.
 * syncJob ties the cache manager, a new NetworkManager, the sync result bus, the core ordered
 * executor and session replay's feature session data controller together into one job.
 */
internal object SessionV3Module {
    /** One ordered queue for the session cache and its sync, so a sync reads what was written before it. */
    const val EXECUTOR_KEY = "v3-sessions"

    /**
     * Kotlin's default lazy is synchronized, so threads that race here still get a single
     * detector.
     */
    private val dialogDetector: RatingDialogDetector by lazy { RatingDialogDetectorImpl() }

    @JvmStatic
    fun getRatingDialogDetector(): RatingDialogDetector = dialogDetector

    /**
     * Passes getInstance itself, not its result, so the database is looked up on each cache
     * operation rather than when the module starts.
     */
    val sessionCacheManager: SessionCacheManager by lazy { SessionCacheManagerImpl(IBGDbManager::getInstance) }

    val sessionConfigurations: V3SessionConfigurations by lazy { V3SessionConfigurations() }

    /**
     * Each read returns the V3SessionSyncResultEventBus object.
     */
    val v3SessionSyncResultEventBus: V3SessionSyncResultEventBus
        get() = V3SessionSyncResultEventBus

    val foregroundProvider: ForegroundProvider
        get() = ForegroundChecker

    /**
     * Built once, on first access; the sync job shares sessionCacheManager with the rest of the
     * module.
     */
    val syncJob: InstabugNetworkJob by lazy {
        V3SessionSyncJob(
            sessionCacheManager, NetworkManager(), v3SessionSyncResultEventBus, CoreServiceLocator.getOrderedExecutor(),
            listOf(SessionReplayModule.featureSessionDataController)
        )
    }
}
