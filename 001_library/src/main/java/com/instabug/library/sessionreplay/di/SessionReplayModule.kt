/*
 * Builds and holds the session replay feature's collaborators as one process-wide object, most of
 * them created lazily on first access, so they are built in the order the dependency graph needs
 * rather than the order they are declared. Several public properties return the same underlying
 * instance under different interfaces: featureFlagsChecker backs replayState and replayHandle,
 * userStepsBuffer backs activityTracker and logsCollector, and schedulerMonitor backs
 * monitoringService. Most components share the ordered executor from CoreServiceLocator and the
 * ReplayConfigurations singleton. The session sync listener is a mutable slot that
 * ReplayIoExecutor receives as a lambda, so it reads the current value at call time rather than
 * the value present at construction.
 */
package com.instabug.library.sessionreplay.di

import com.instabug.library.Instabug
import com.instabug.library.SessionSyncListener
import com.instabug.library.core.eventbus.V3SessionSyncResultEventBus
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.storage.AttachmentManager
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.logscollection.LogsCollectable
import com.instabug.library.model.UserStep
import com.instabug.library.networkinterception.dispatch.NetworkLogReceiver
import com.instabug.library.networkv2.INetworkManager
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.sessionV3.di.SessionV3Module
import com.instabug.library.sessionV3.providers.FeatureSessionDataControllerHost
import com.instabug.library.sessionreplay.ReplayDependencyBundle
import com.instabug.library.sessionreplay.ReplayHandle
import com.instabug.library.sessionreplay.ReplayDelegate
import com.instabug.library.sessionreplay.ReplayDependencies
import com.instabug.library.sessionreplay.ReplayIoExecutor
import com.instabug.library.sessionreplay.SessionReplayController
import com.instabug.library.sessionreplay.SessionReplayConfig
import com.instabug.library.sessionreplay.ReplayEventSource
import com.instabug.library.sessionreplay.ReplayManager
import com.instabug.library.sessionreplay.SessionReplayScreenshotSaver
import com.instabug.library.sessionreplay.DefaultLogStorageLimiter
import com.instabug.library.sessionreplay.SessionMetadataDatabase
import com.instabug.library.sessionreplay.DeleteSessionFilesOperation
import com.instabug.library.sessionreplay.PeriodicReplayDelegate
import com.instabug.library.sessionreplay.ReplayState
import com.instabug.library.sessionreplay.ReplayComponent
import com.instabug.library.sessionreplay.SessionReplayManager
import com.instabug.library.sessionreplay.FeatureFlagsChecker
import com.instabug.library.sessionreplay.SessionReplayDirectories
import com.instabug.library.sessionreplay.SessionReplayStoreProvider
import com.instabug.library.sessionreplay.LogStorageLimiter
import com.instabug.library.sessionreplay.ReplayRepository
import com.instabug.library.sessionreplay.ScreenshotStorage
import com.instabug.library.sessionreplay.ReplayLifecycle
import com.instabug.library.sessionreplay.bitmap.BitmapCaptureConfig
import com.instabug.library.sessionreplay.bitmap.BitmapOptions
import com.instabug.library.sessionreplay.configurations.ReplayConfigurations
import com.instabug.library.sessionreplay.configurations.ConfigurationsProvider
import com.instabug.library.sessionreplay.monitoring.SchedulerMonitor
import com.instabug.library.sessionreplay.monitoring.MonitoringTimer
import com.instabug.library.sessionreplay.monitoring.LoggingController
import com.instabug.library.sessionreplay.monitoring.MonitoringSessionsHandler
import com.instabug.library.sessionreplay.monitoring.MonitoringCoordinator
import com.instabug.library.sessionreplay.monitoring.MonitoringDelegate
import com.instabug.library.sessionreplay.monitoring.MonitoringConfig
import com.instabug.library.sessionreplay.monitoring.MonitoringService
import com.instabug.library.sessionreplay.monitoring.MonitoringSessionTracker
import com.instabug.library.sessionreplay.monitoring.MonitoringSessionHolder
import com.instabug.library.sessionreplay.monitoring.SessionMonitor
import com.instabug.library.sessionreplay.networkLog.NetworkLogJsonMapper
import com.instabug.library.sessionreplay.networkLog.NetworkLogSrReceiver
import com.instabug.library.tracking.ActivityTracker
import com.instabug.library.tracking.UserStepsBuffer
import com.instabug.library.util.ScheduledExecutorWrapper
import com.instabug.library.util.threading.OrderedExecutorService
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.settings.SettingsManager
import com.instabug.library.visualusersteps.ReproCapturingProxy

/**
 * Kotlin object initialization is thread-safe, and each default by lazy is synchronized, so each
 * lazily built component is created at most once even when first reached from several threads.
 */
internal object SessionReplayModule {

    /**
     * One instance is shared by every ReplayComponent produced by createReplayComponent.
     */
    val networkManager: INetworkManager by lazy {
        NetworkManager()
    }
    /**
     * Both activityTracker and logsCollector return this single instance, so callers of either
     * reach the same buffer.
     */
    private val userStepsBuffer: UserStepsBuffer by lazy {
        UserStepsBuffer()
    }
    @JvmStatic
    val configurationsProvider: ConfigurationsProvider
        get() = replayConfigurations
    /**
     * First access cascades through replayManager, sessionStorage, logStorageLimiter and
     * loggingController, which in turn builds sessionMonitor and schedulerMonitor; it is exposed
     * only as screenshotStorage.
     */
    private val screenshotSaver: SessionReplayScreenshotSaver by lazy {
        SessionReplayScreenshotSaver(
            replayManager,
            BitmapOptions(),
            sessionStorage,
            BitmapCaptureConfig(replayConfigurations),
            CoreServiceLocator.getOrderedExecutor(),
            logStorageLimiter,
            loggingController,
        )
    }
    /**
     * The lambda defers building a SessionReplayManager, and each call creates a fresh
     * ReplayComponent through createReplayComponent; how often it is called is up to
     * FeatureFlagsChecker.
     */
    private val featureFlagsChecker: FeatureFlagsChecker by lazy {
        FeatureFlagsChecker(
            PoolProvider.getFeaturesFlagsCheckerExecutor(),
            { SessionReplayManager(createReplayComponent()) },
            replayConfigurations,
        )
    }
    /**
     * Returns the lazily built database store, so the first read attempts to obtain the database
     * manager.
     */
    val replayRepository: ReplayRepository
        get() = databaseReplayStore
    /**
     * replayState and replayHandle are the same featureFlagsChecker instance, seen through two
     * interfaces.
     */
    @JvmStatic
    val replayState: ReplayState
        get() = featureFlagsChecker
    @JvmStatic
    val replayHandle: ReplayHandle
        get() = featureFlagsChecker
    val replayManager: ReplayManager by lazy {
        ReplayManager(
            CoreServiceLocator.getOrderedExecutor(),
            sessionStorage,
            logStorageLimiter,
            loggingController,
        )
    }
    /**
     * The function references are passed without being invoked, so the application context and
     * internal directory are resolved only when SessionReplayDirectories calls them.
     */
    val sessionStorage: SessionReplayDirectories by lazy {
        SessionReplayDirectories(
            CoreServiceLocator.getOrderedExecutor(),
            Instabug::getApplicationContext,
            DiskUtils::getInstabugInternalDirectory
        )
    }
    val logStorageLimiter: LogStorageLimiter by lazy {
        DefaultLogStorageLimiter(replayConfigurations)
    }
    /**
     * Null until setSessionSyncListener is called; passing null clears it again.
     */
    private var currentSessionSyncListener: SessionSyncListener? = null
    @JvmStatic
    val monitoringDelegate: MonitoringDelegate
        get() = monitoringCoordinator
    val monitoringService: MonitoringService
        get() = schedulerMonitor
    /**
     * sessionMonitor itself takes monitoringService, so reading this also builds schedulerMonitor.
     */
    val loggingController: LoggingController
        get() = sessionMonitor
    /**
     * The sessions handler is built with the v3 session cache manager. createMonitoringConfig is
     * called again here, so this coordinator and schedulerMonitor hold separate Entry objects
     * built from the same function references.
     */
    private val monitoringCoordinator: MonitoringCoordinator by lazy {
        val sessionsHandler = MonitoringSessionsHandler(SessionV3Module.sessionCacheManager, monitoringService)
        MonitoringCoordinator(
            CoreServiceLocator.getOrderedExecutor(),
            loggingController,
            monitoringService,
            createMonitoringConfig(),
            CoreServiceLocator.getScreenshotsAnalyticsEventBus(),
            replayConfigurations,
            sessionsHandler
        )
    }
    /**
     * Any Exception thrown by IBGDbManager.getInstance() is caught and null is passed on, so the
     * store is still constructed. An Error is not caught, and because Kotlin's lazy does not cache
     * a failed initializer, the next access retries.
     */
    private val databaseReplayStore: SessionMetadataDatabase by lazy {
        val instance: IBGDbManager? = try {
            IBGDbManager.getInstance()
        } catch (e: Exception) {
            null
        }
        SessionMetadataDatabase(instance)
    }
    /**
     * Caches the ReplayConfigurations singleton after the first read; configurationsProvider and
     * most components reach it through this property.
     */
    val replayConfigurations: ReplayConfigurations by lazy {
        ReplayConfigurations.getInstance()
    }
    @JvmStatic
    val activityTracker: ActivityTracker
        get() = userStepsBuffer
    @JvmStatic
    val logsCollector: LogsCollectable<UserStep>
        get() = userStepsBuffer
    /**
     * A getter rather than a lazy, so each read asks CoreServiceLocator again instead of holding a
     * reference.
     */
    private val orderedExecutor: OrderedExecutorService
        get() = CoreServiceLocator.getOrderedExecutor()
    /**
     * The pool's scheduled executor is wrapped before being handed over, alongside its own
     * MonitoringConfig entry.
     */
    private val schedulerMonitor: SchedulerMonitor by lazy {
        val scheduledExecutor = PoolProvider.getInstance().scheduledExecutor
        SchedulerMonitor(
            orderedExecutor,
            ScheduledExecutorWrapper(scheduledExecutor),
            createMonitoringConfig(),
        )
    }
    private val sessionMonitor: SessionMonitor by lazy {
        SessionMonitor(monitoringService, replayConfigurations)
    }
    /**
     * The tracker gets its own new MonitoringTimer; the holder is exposed only as
     * featureSessionDataController.
     */
    private val monitoringStore: MonitoringSessionHolder by lazy {
        val tracker = MonitoringSessionTracker(monitoringService, MonitoringTimer())
        MonitoringSessionHolder(tracker)
    }
    @JvmStatic
    val screenshotStorage: ScreenshotStorage
        get() = screenshotSaver
    /**
     * The same ReplayIoExecutor instance serves as the sync listener handed to
     * createReplayDependencies.
     */
    val replaySyncListener: SessionSyncListener
        get() = ioExecutorProvider
    private val ioExecutorProvider: ReplayIoExecutor by lazy {
        val ioExecutor = PoolProvider.getInstance().ioExecutor
        ReplayIoExecutor(ioExecutor, replayConfigurations) { getSessionSyncListener() }
    }
    /**
     * This same instance is also handed to each ReplayComponent as its replayLifecycle.
     */
    val replayController: SessionReplayController by lazy {
        SessionReplayConfig()
    }
    val featureSessionDataController: FeatureSessionDataControllerHost
        get() = monitoringStore
    /**
     * The platform is read once, on first access, and the chosen delegate is kept for the life of
     * the process. With 4, ReplayDependencies is wrapped in PeriodicReplayDelegate; otherwise the
     * ReplayDependencies instance itself serves as the delegate.
     */
    val replayDelegate: ReplayDelegate by lazy {
        // Platform code 4 uses the pooled delegate, all others the direct one
        if (SettingsManager.getInstance().getCurrentPlatform() == 4) {
            createReplayDelegate()
        } else {
            createReplayDependencies()
        }
    }

    /**
     * Members initialized with = are captured when the object is built, while those with get()
     * read the module on every access, so reproProxy, monitoringDelegate, sessionV3EventBus and
     * replayDelegate are resolved only when the component uses them.
     */
    private fun createReplayComponent() = object : ReplayComponent {
        // Each component gets its own ReplayEventSource; it is not shared between components.
        override val eventSource: ReplayEventSource = ReplayEventSource()
        // replayRepository and sessionStorage are qualified with the module name because the
        // anonymous object declares members with the same names, which would otherwise refer to
        // the object itself.
        override val replayDependencies: ReplayDependencyBundle = ReplayDependencyBundle(
            networkManager,
            SessionReplayModule.replayRepository,
            SessionReplayModule.sessionStorage,
            replayConfigurations
        )
        // Qualified for the same reason: an unqualified sessionStorage here would name this
        // property and not the module's.
        override val sessionStorage: SessionReplayDirectories = SessionReplayModule.sessionStorage
        override val logStorageLimiter: LogStorageLimiter = SessionReplayModule.logStorageLimiter
        override val executor: OrderedExecutorService = CoreServiceLocator.getOrderedExecutor()
        override val replayRepository: ReplayRepository = SessionReplayModule.replayRepository
        override val replayConfiguration: ReplayConfigurations = replayConfigurations
        override val replayLifecycle: ReplayLifecycle = replayController
        override val reproProxy: ReproCapturingProxy
            get() = CoreServiceLocator.getReproCompositeProxy()
        override val monitoringDelegate: MonitoringDelegate
            get() = SessionReplayModule.monitoringDelegate
        override val sessionV3EventBus: V3SessionSyncResultEventBus
            get() = SessionV3Module.v3SessionSyncResultEventBus
        // Forwarding through a getter means the module's lazy replayDelegate, and the platform
        // check inside it, does not run until the component first reads it.
        override val replayDelegate: ReplayDelegate
            get() = SessionReplayModule.replayDelegate
    }

    /**
     * Returns a new Entry on each call; both arguments are function references, so context and
     * directory are looked up only when invoked.
     */
    private fun createMonitoringConfig(): MonitoringConfig.Entry {
        return MonitoringConfig.Entry(
            Instabug::getApplicationContext,
            AttachmentManager::getAttachmentInternalDirectory
        )
    }

    /**
     * Builds a new instance on each call; ::DeleteSessionFilesOperation is passed as a constructor
     * reference, so the dependencies create deletion operations themselves. Only the
     * replayDelegate initializer reaches this, on either branch.
     */
    private fun createReplayDependencies(): ReplayDependencies {
        return ReplayDependencies(
            SessionV3Module.sessionCacheManager,
            replaySyncListener,
            replayRepository,
            sessionStorage,
            ::DeleteSessionFilesOperation,
            monitoringService,
            SessionV3Module.sessionConfigurations
        )
    }

    private fun createReplayDelegate(): ReplayDelegate {
        return PeriodicReplayDelegate(createReplayDependencies(), replayConfigurations, PoolProvider.getInstance())
    }

    @JvmStatic
    fun getSessionSyncListener(): SessionSyncListener? {
        return currentSessionSyncListener
    }

    @JvmStatic
    fun setSessionSyncListener(listener: SessionSyncListener?) {
        currentSessionSyncListener = listener
    }

    /**
     * Not cached: every call creates a new receiver with a new store from
     * SessionReplayStoreProvider and a new JSON mapper.
     */
    @JvmStatic
    fun createNetworkLogReceiver(): NetworkLogReceiver {
        return NetworkLogSrReceiver(
            SessionReplayStoreProvider.createStore(),
            createNetworkLogMapper()
        )
    }

    @JvmStatic
    private fun createNetworkLogMapper() = NetworkLogJsonMapper()
}
