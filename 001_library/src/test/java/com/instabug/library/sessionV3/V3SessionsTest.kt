/*
 * Drives the V3 session lifecycle end to end under Robolectric against a local BackendServer. Each
 * test builds the SDK in start and waits for the first features response. It then moves activities
 * or the application through lifecycle and memory events and checks three things: the current
 * session, the core events collected in events, and the SessionIdsState results queued in
 * syncPosts. Syncing and cache cleanup happen off the test thread, so tests block on awaitClosed
 * or awaitSessionsQueue before reading the backend, the session cache or the monitoring store.
 * stop unwinds every launched activity, sends a complete memory trim and disposes both
 * subscriptions opened at construction.
 */
package com.instabug.library.sessionV3

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.os.Looper
import backend.BackendServer
import com.instabug.library.Instabug
import com.instabug.library.InstabugState
import com.instabug.library.core.InstabugStateTraceFlusher
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.InstabugStateEventBus
import com.instabug.library.core.eventbus.V3SessionSyncResultEventBus
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent.V3Session.V3SessionFinished
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent.V3Session.V3StartedInForeground
import com.instabug.library.core.eventbus.coreeventbus.SdkCoreEventBus
import com.instabug.library.diagnostics.customtraces.IBGPendingTraceHandler
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.sessionV3.di.SessionV3Module
import com.instabug.library.sessionV3.manager.SessionLifecycleObserver
import com.instabug.library.sessionV3.manager.SessionV3Manager
import com.instabug.library.sessionV3.model.SessionIdsState
import com.instabug.library.sessionreplay.di.SessionReplayModule
import com.instabug.library.sessionreplay.monitoring.AnalyticsState
import com.instabug.library.settings.SettingsManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class V3SessionsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendServer
    /**
     * Copy-on-write, so a post that lands while an assertion iterates the list cannot break the
     * iteration.
     */
    private val events = CopyOnWriteArrayList<IBGSdkCoreEvent>()
    /**
     * A blocking queue lets awaitClosed wait for each sync result with a timeout instead of
     * polling.
     */
    private val syncPosts = LinkedBlockingQueue<SessionIdsState>()
    /**
     * Both subscriptions are opened in property initializers, which run before start builds the
     * SDK, so events posted during initialization are captured too.
     */
    private val eventsSubscription = SdkCoreEventBus.subscribe { events += it }
    private val syncSubscription = V3SessionSyncResultEventBus.subscribe { syncPosts += it }
    /**
     * Throws a NullPointerException when no session is running, so tests read it only after an
     * activity has resumed.
     */
    private val current get() = SessionV3Manager.currentSession!!
    private val activities = mutableListOf<ActivityController<Activity>>()

    /**
     * Every controller is recorded so stop can unwind it even when a test fails midway.
     */
    private fun launchActivity() = Robolectric.buildActivity(Activity::class.java).setup().also { activities += it }

    @Before
    fun start() {
        backend = BackendServer(0, "{}", emptyMap()).start()
        // The base URL is set before the SDK is built so that the first features request reaches
        // this server.
        SettingsManager.getInstance().baseUrl = "http://127.0.0.1:${backend.port}"
        val featuresFetched = CountDownLatch(1)
        // The listener is installed before build so the first features update cannot be missed.
        // The await result is not checked, so a slow fetch only delays the test by up to ten
        // seconds.
        CoreServiceLocator.onFeaturesUpdatedHandler.setListener { featuresFetched.countDown() }
        Instabug.Builder(app, "app-token", InstabugInvocationEvent.FLOATING_BUTTON).build()
        featuresFetched.await(10, TimeUnit.SECONDS)
    }

    @After
    fun stop() {
        // Each step is wrapped separately, so an activity the test already paused, stopped or
        // destroyed still gets the remaining steps without throwing.
        activities.forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
        // Ends a session left open by the test, the same way the first test ends one with a
        // UI_HIDDEN trim.
        SessionLifecycleObserver.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        eventsSubscription.dispose()
        syncSubscription.dispose()
        backend.stop()
    }

    /**
     * Submits an empty task under the sessions executor key and waits for it. Because tasks under
     * one key run in order, returning means every sessions task queued earlier has finished.
     */
    private fun awaitSessionsQueue() =
        CoreServiceLocator.getOrderedExecutor().submit(SessionV3Module.EXECUTOR_KEY) { }.get(10, TimeUnit.SECONDS)

    /**
     * Polls every 20 ms and fails with "timed out" after ten seconds.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun awaitClosed(id: String) {
        // Discards Opened results and Closed results for other sessions until a Closed result
        // lists id. If nothing arrives within ten seconds, poll returns null and !! throws.
        while (syncPosts.poll(10, TimeUnit.SECONDS)!!.let { it !is SessionIdsState.Closed || id !in it.sessionIds }) continue
    }

    @Test
    fun activityLifecycleBeginsAndEndsSessionsAndTheSyncedOnesArePostedClosed() {
        val activity = launchActivity()
        val first = current
        // Only V3Session events are compared, so other startup events do not matter. The start is
        // announced exactly once, carrying the session's id, start time and partial id.
        assertEquals(listOf(V3StartedInForeground(first.id, first.startTime.value, first.partialId)), events.filterIsInstance<IBGSdkCoreEvent.V3Session>())
        // Stores replay monitoring counts for this session so the synced payload can be checked
        // for them under "sr".
        SessionReplayModule.monitoringService.persist(AnalyticsState(first.id, networkLogCount = 3))

        activity.pause().stop()
        // Pausing and stopping the only activity ends the session before stop returns.
        assertNull(SessionV3Manager.currentSession)
        assertEquals(V3SessionFinished, events.last())
        // The sync request runs off this thread, so the backend is read only after the Closed
        // result for this id arrives.
        awaitClosed(first.id)
        val sent = JSONObject(backend.v3Sessions.getValue(first.id))
        assertFalse(sent.getBoolean("background"))
        assertEquals(3, sent.getJSONObject("sr").getInt("network_logs"))
        // Once the session is posted Closed, its monitoring entry is removed, so read returns an
        // empty map.
        assertEquals(emptyMap<String, JSONObject>(), SessionReplayModule.monitoringService.read(listOf(first.id)))

        activity.restart().resume()
        val second = current
        assertNotEquals(first.id, second.id)
        // A UI_HIDDEN trim sent to the application ends the session with no activity callback at
        // all.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertNull(SessionV3Manager.currentSession)
        awaitClosed(second.id)
        // Draining the queue lets the cache cleanup that follows the Closed result finish before
        // the query.
        awaitSessionsQueue()
        assertTrue(SessionV3Module.sessionCacheManager.querySessions().none { it.id == first.id || it.id == second.id })
    }

    @Test
    fun aSecondResumeBeginsNoSessionAndABackgroundStartIsNotAnnounced() {
        val activity = launchActivity()
        val id = current.id
        // A pause and resume while the activity stays started keeps the same session.
        activity.pause().resume()
        assertEquals(id, current.id)
        activity.pause().stop()

        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Marking the app's process as cached makes the next resume count as a background start.
        shadowOf(activityManager).setProcesses(listOf(RunningAppProcessInfo().apply {
            processName = app.packageName
            importance = RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        activity.restart().resume()
        assertTrue(current.startTime.isBackground)
        // Only the first, foreground start emits V3StartedInForeground. The background start
        // creates a session but is not announced.
        assertEquals(1, events.count { it is V3StartedInForeground })
    }

    @Test
    fun aFailedSyncPostsNothingAndKeepsTheSession() {
        // Points requests at port 1 so the sync request fails.
        SettingsManager.getInstance().baseUrl = "http://127.0.0.1:1"
        val activity = launchActivity()
        val id = current.id
        SessionReplayModule.monitoringService.persist(AnalyticsState(id, networkLogCount = 3))
        activity.pause().stop()

        awaitSessionsQueue()
        // Waits for the cache files prefixed v3_sessions_ to disappear, then drains again so that
        // work queued after the attempt has also run.
        awaitUntil { app.cacheDir.list()!!.none { it.startsWith("v3_sessions_") } }
        awaitSessionsQueue()
        // No result names the session, and both its cached entry and its monitoring entry survive.
        assertTrue(syncPosts.none { id in it.sessionIds })
        assertTrue(SessionV3Module.sessionCacheManager.querySessions().any { it.id == id })
        assertEquals(setOf(id), SessionReplayModule.monitoringService.read(listOf(id)).keys)
        // Deletes the kept session by hand so it does not carry into later tests.
        SessionV3Module.sessionCacheManager.deleteSessions(listOf(id))
    }

    @Test
    fun screenOffUpdatesTheSessionAndEmitsBackgroundUntilTheSessionFinishes() {
        val appStates = LinkedBlockingQueue<AppStateEvent>()
        val appStateSubscription = AppStateEventBus.subscribe { appStates += it }
        val activity = launchActivity()
        // Counts application receivers registered for ACTION_SCREEN_OFF. There is one while the
        // session runs and none after it ends.
        val screenOffReceivers = { shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) } }
        // Registration is not guaranteed to have happened when setup returns, so the count is
        // polled.
        awaitUntil { screenOffReceivers() == 1 }

        // Lets some time pass after the start, so the duration written by the screen-off update is
        // above zero.
        Thread.sleep(20)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Idling the main looper delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(appStates.poll(10, TimeUnit.SECONDS) is AppStateEvent.BackgroundAppStateEvent)
        assertTrue(current.durationMillis > 0)

        // Ending the session unregisters the screen-off receiver.
        activity.pause().stop()
        assertEquals(0, screenOffReceivers())
        appStateSubscription.dispose()
    }

    @Test
    fun enabledStateFlushesPendingTracesOnce() {
        // Subscribing twice must still flush the pending trace only once across two ENABLED posts.
        InstabugStateTraceFlusher.subscribe()
        InstabugStateTraceFlusher.subscribe()
        // Start 100 and end 140 give the logged duration of 40 ms.
        IBGPendingTraceHandler.addPendingTrace("build", 100, 140)
        val flushed = { ShadowLog.getLogsForTag("IBG-Diagnostics").count { it.msg == "Event: trace build: 40 ms" } }

        // DISABLED leaves the trace pending, so nothing is logged yet.
        InstabugStateEventBus.getInstance().post(InstabugState.DISABLED)
        assertEquals(0, flushed())
        InstabugStateEventBus.getInstance().post(InstabugState.ENABLED)
        InstabugStateEventBus.getInstance().post(InstabugState.ENABLED)
        assertEquals(1, flushed())
        InstabugStateTraceFlusher.unsubscribe()
    }
}
