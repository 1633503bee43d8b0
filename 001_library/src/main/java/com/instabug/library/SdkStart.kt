/*
 * Starts the SDK's standing parts each time it is built. start registers lifecycle and component
 * callbacks once per Application, joins the process-wide parts once through a lazy property, posts
 * ENABLED and requests the features. A successful features response goes to the configuration
 * handlers first, then to the core event bus, session replay and the features-updated listener, in
 * that order; a failure only logs.
 */
package com.instabug.library

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.instabug.library.core.InstabugStateTraceFlusher
import com.instabug.library.core.eventbus.CurrentActivityLifeCycleEventBus
import com.instabug.library.core.eventbus.InstabugStateEventBus
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.coreeventbus.SdkCoreEventBus
import com.instabug.library.featuresflags.configs.FeatureFlagsHandlersDispatcher
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator
import com.instabug.library.internal.lifecycle.ActivityLifecycleListener
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.servicelocator.Provider
import com.instabug.library.networkinterception.NetworkInterceptionServiceLocator
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.sessionV3.manager.SessionLifecycleObserver
import com.instabug.library.sessionreplay.di.SessionReplayModule
import com.instabug.library.tokenmapping.TokenMappingServiceLocator
import com.instabug.library.tracking.ActivityLifeCycleEvent
import com.instabug.library.util.extenstions.logError
import org.json.JSONObject

/**
 * Sets going the parts of the SDK that run on their own once it is built.
 */
internal object SdkStart {

    /**
     * Forwards the six create-to-destroy activity callbacks to CurrentActivityLifeCycleEventBus as
     * the matching event; save-instance-state is not forwarded.
     */
    private val currentActivityEvents = object : ActivityLifecycleListener {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = post(ActivityLifeCycleEvent.CREATED)
        override fun onActivityStarted(activity: Activity) = post(ActivityLifeCycleEvent.STARTED)
        override fun onActivityResumed(activity: Activity) = post(ActivityLifeCycleEvent.RESUMED)
        override fun onActivityPaused(activity: Activity) = post(ActivityLifeCycleEvent.PAUSED)
        override fun onActivityStopped(activity: Activity) = post(ActivityLifeCycleEvent.STOPPED)
        override fun onActivityDestroyed(activity: Activity) = post(ActivityLifeCycleEvent.DESTROYED)
        private fun post(event: ActivityLifeCycleEvent) = CurrentActivityLifeCycleEventBus.post(event)
    }

    private val featuresHandlers = FeatureFlagsHandlersDispatcher(
        listOf(
            Provider { FeaturesFlagServiceLocator.getFeaturesFlagsConfigsHandler() },
            Provider { SessionReplayModule.replayConfigurations },
            Provider { NetworkInterceptionServiceLocator.configurationHandler() },
            Provider { TokenMappingServiceLocator.getTokenMappingConfigsHandler() }
        )
    )

    /**
     * Joins the parts that live as long as the process, once however often the SDK is built.
     */
    private val processParts by lazy {
        NetworkInterceptionServiceLocator.networkLogBroadcaster.addReceiver(SessionReplayModule.createNetworkLogReceiver())
        // Once subscribed, replayState hears the FeaturesFetched events that fetchFeatures posts.
        SdkCoreEventBus.subscribe(SessionReplayModule.replayState)
    }

    /**
     * The application whose lifecycle the parts follow; the process has one, so they are registered once.
     */
    private var lifecycleApplication: Application? = null

    fun start(application: Application) {
        // Compared by identity, so rebuilding with the same Application registers nothing again
        // and no callback is delivered twice.
        if (lifecycleApplication !== application) {
            lifecycleApplication = application
            application.registerActivityLifecycleCallbacks(CoreServiceLocator.getStartedActivitiesCounter())
            application.registerActivityLifecycleCallbacks(SessionLifecycleObserver)
            // SessionLifecycleObserver takes both activity callbacks and component callbacks such
            // as configuration changes and low memory.
            application.registerComponentCallbacks(SessionLifecycleObserver)
            application.registerActivityLifecycleCallbacks(CoreServiceLocator.getActivityScreensTracker())
            application.registerActivityLifecycleCallbacks(currentActivityEvents)
        }
        // Reading the lazy property runs its block on the first start only.
        processParts
        InstabugStateTraceFlusher.subscribe()
        // Unlike the registrations, this runs on every build; the bus delivers ENABLED to its
        // current subscribers on this thread before the features request goes out.
        InstabugStateEventBus.getInstance().post(InstabugState.ENABLED)
        fetchFeatures()
    }

    private fun fetchFeatures() {
        val request = Request.Builder().endpoint("/features").method("GET").build()
        NetworkManager().doRequest("CORE", Request.TYPE_NORMAL, request, object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {
                // A null response or body returns without parsing and without onFailed; a body
                // that is not a JSON object makes the constructor throw, and runCatching routes
                // that to onFailed.
                val features = runCatching { JSONObject(response?.responseBody?.toString() ?: return) }.getOrElse { return onFailed(it) }
                // The handlers take the response before anything is announced, so the calls below
                // run after the new configurations were handed over.
                featuresHandlers.handleFeaturesResponse(features)
                SdkCoreEventBus.post(IBGSdkCoreEvent.FeaturesFetched)
                SessionReplayModule.replayState.onFeatureConfigurationsChanged()
                CoreServiceLocator.onFeaturesUpdatedHandler.onFeaturesUpdated()
            }

            override fun onFailed(error: Throwable?) {
                // No handler is reset on failure, so the earlier configurations stay as they were.
                logError("Fetching the features failed", error)
            }
        })
    }
}
