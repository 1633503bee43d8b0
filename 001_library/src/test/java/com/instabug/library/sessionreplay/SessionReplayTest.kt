/*
 * Exercises session replay end to end against a local BackendServer whose features response
 * enables it. Tests drive SessionReplayModule's replay state with V3 session events and sync
 * results. They then check the repository rows' status, the per-session files under
 * sdk/session-replay, the replay link and what the server received. Work runs on the ordered
 * executor keys SR-ordered-exec and SR-sync and on other pools, so tests poll with await or drain
 * a key before asserting. setUp enables the feature and empties the repository; tearDown finishes
 * any session and applies a disabled configuration, which deletes stored sessions, before stopping
 * the server.
 */
package com.instabug.library.sessionreplay

import android.graphics.Bitmap
import backend.BackendServer
import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.V3SessionSyncResultEventBus
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent.V3Session
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.model.v3Session.SessionEvent
import com.instabug.library.networkinterception.model.NetworkLogModel
import com.instabug.library.sessionV3.manager.SessionV3Manager
import com.instabug.library.sessionV3.model.SessionIdsState
import com.instabug.library.sessionreplay.configurations.ReplayConfigurations
import com.instabug.library.sessionreplay.di.SessionReplayModule
import com.instabug.library.sessionreplay.model.ScreenshotLog
import com.instabug.library.sessionreplay.model.SessionLog
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.CountDownLatch
import com.instabug.library.networkinterception.NetworkInterceptionServiceLocator
import com.instabug.library.core.eventbus.coreeventbus.SdkCoreEventBus

@RunWith(RobolectricTestRunner::class)
class SessionReplayTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * One directory per session id holds logs.txt and screenshots/ while running, and the -cp
     * copies after finalization.
     */
    private val srDir get() = File(app.filesDir, "sdk/session-replay")
    private val state get() = SessionReplayModule.replayState
    private val repository get() = SessionReplayModule.replayRepository
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        // base_url in this body is the base the replay links are built from.
        server = BackendServer(0, """{"session_replay": $ENABLED}""", emptyMap()).start()
        SettingsManager.getInstance().baseUrl = "http://127.0.0.1:${server.port}"
        val featuresFetched = CountDownLatch(1)
        CoreServiceLocator.onFeaturesUpdatedHandler.setListener { featuresFetched.countDown() }
        Instabug.Builder(app, "token", InstabugInvocationEvent.FLOATING_BUTTON).build()
        featuresFetched.await(10, TimeUnit.SECONDS)
        // Applies the enabled configuration directly, then deletes rows left by earlier tests so
        // status lookups see only this test's sessions.
        configure(ENABLED)
        repository.all.forEach { repository.delete(it.suuid) }
    }

    @After
    fun tearDown() {
        // Finishing before disabling lets an open session be finalized rather than left RUNNING.
        state.onNewEvent(V3Session.V3SessionFinished)
        configure("""{"enabled": false}""")
        applyConfigurations()
        server.stop()
    }

    @Test
    fun `a foreground session is recorded, finalized at its end and uploaded after its sync result`() {
        // Applied before the start is posted, so the state already sees the feature enabled when
        // s1 begins.
        applyConfigurations()
        SdkCoreEventBus.post(V3Session.V3StartedInForeground("s1", 1700, 7u))
        await("the RUNNING row") { status("s1") == "RUNNING" }
        // The link path joins the start time and the partial id with a dash: 1700 and 7 give
        // 1700-7, followed by utm_source=sdk.
        assertEquals("https://replay.example/1700-7?utm_source=sdk", link())

        // A network log created during the session is written as one JSON line carrying log_type
        // NETWORK_LOG and its url.
        NetworkInterceptionServiceLocator.networkLogBroadcaster
            .onNetworkLogCreated(Any(), NetworkLogModel.Builder(0, "https://example.com/a").setStartTimeStampMs(1750).build())
        // The screenshot is stored under screenshots/ and named by its timestamp, 1800.jpg.
        SessionReplayModule.screenshotStorage.saveScreenshot(ScreenshotLog(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), 1800))
        val span = File(srDir, "s1")
        await("the log and the screenshot") { File(span, "logs.txt").exists() && File(span, "screenshots/1800.jpg").exists() }
        val line = JSONObject(File(span, "logs.txt").readLines().single())
        assertEquals("NETWORK_LOG", line.getString("log_type"))
        assertEquals("https://example.com/a", line.getString("url"))
        val monitoring = File(app.filesDir, "sdk/attachments/sr-monitoring/s1.json")
        // Waits for outcomes to reach 1 so the monitoring file is complete before network_logs is
        // read.
        await("the monitoring counts") { monitoring.exists() && JSONObject(monitoring.readText()).optInt("outcomes") == 1 }
        assertEquals(1, JSONObject(monitoring.readText()).getInt("network_logs"))

        // Finishing moves the row to OFFLINE, replaces logs.txt with logs-cp.txt, zips the
        // screenshots into screenshots-cp.zip and clears the link.
        SdkCoreEventBus.post(V3Session.V3SessionFinished)
        await("the OFFLINE row") { status("s1") == "OFFLINE" }
        assertFalse(File(span, "logs.txt").exists())
        val logsCopy = File(span, "logs-cp.txt").readBytes()
        assertTrue(File(span, "screenshots-cp.zip").length() > 0)
        assertEquals(null, link())

        // A Closed result naming s1 triggers the upload. On success the row and the directory are
        // both removed.
        V3SessionSyncResultEventBus.post(SessionIdsState.Closed(listOf("s1")))
        await("the upload") { status("s1") == null && !span.exists() }
        // The key combines the app token, the session id and the partial id: token-s1-7.
        val received = server.getSessionReplayFiles("token-s1-7")
        assertArrayEquals(logsCopy, received["logs-cp.txt"])
        assertTrue(received.getValue("screenshots-cp.zip").isNotEmpty())
    }

    @Test
    fun `a session started while the previous one ends keeps its link`() {
        applyConfigurations()
        state.onNewEvent(V3Session.V3StartedInForeground("s1", 1700, 7u))
        val release = CountDownLatch(1)
        // Blocks SR-ordered-exec, so the end of s1 queued next cannot run until the start of s3
        // has also been handed over.
        CoreServiceLocator.getOrderedExecutor().execute("SR-ordered-exec") { release.await() }
        state.onNewEvent(V3Session.V3SessionFinished)
        state.onNewEvent(V3Session.V3StartedInForeground("s3", 1900, 8u))
        // Waits until work already queued on the features-flags pool has finished before the gate
        // is released.
        PoolProvider.getFeaturesFlagsCheckerExecutor().submit {}.get(10, TimeUnit.SECONDS)
        // Releasing lets the queued end of s1 and start of s3 run in order.
        release.countDown()
        link() // a teardown queued by the end task would run after this request, so the next one sees it
        // s3's link must survive: ending s1 must not tear down the session that started after it.
        assertEquals("https://replay.example/1900-8?utm_source=sdk", link())
        assertEquals("RUNNING", status("s3"))
    }

    @Test
    fun `the limiter refuses with its codes and lets logs in again after the cool-down window`() {
        // The tiny size caps make any real store exceed them. The cool-down allows two logs per
        // one-second window.
        configure("""{"enabled": true, "network_logs": false, "max_logs_size": 0.001, "max_screenshots_size": 0.001,
            "max_aggregate_size": 0.01, "cool_down_duration": 1, "cool_down_logs_limit": 2}""")
        val limiter = DefaultLogStorageLimiter(ReplayConfigurations.getInstance())
        val step = log("USER_STEP")
        val screenshot = ScreenshotLog(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), 1)
        // Before start, every log gets 64.
        assertEquals(64, limiter.getLogStoreStatus(step))

        // start takes the size already stored; 0 leaves the aggregate under its cap.
        limiter.start(CompletableFuture.completedFuture(0L))
        // network_logs is false, so a NETWORK_LOG still gets 64 after start.
        assertEquals(64, limiter.getLogStoreStatus(log("NETWORK_LOG")))
        // A screenshot without a bitmap gets 256.
        assertEquals(256, limiter.getScreenshotStoreStatus(ScreenshotLog(null, 2)))
        assertEquals(32, limiter.getScreenshotStoreStatus(screenshot))
        limiter.onScreenshotStored(2000)
        // After 2000 is recorded, the screenshot total is over max_screenshots_size and the status
        // turns to 130.
        assertEquals(130, limiter.getScreenshotStoreStatus(screenshot))

        assertEquals(32, limiter.getLogStoreStatus(step))
        limiter.onLogStored(10)
        limiter.onLogStored(10)
        // Two logs inside the window reach cool_down_logs_limit 2, so the third gets 131.
        assertEquals(131, limiter.getLogStoreStatus(step))
        Thread.sleep(1100)
        // After 1.1 s the window has passed and the log is accepted again with 32.
        assertEquals(32, limiter.getLogStoreStatus(step))
        limiter.onLogStored(2000)
        // 2000 stored puts the logs total over max_logs_size, giving 130.
        assertEquals(130, limiter.getLogStoreStatus(step))

        limiter.start(CompletableFuture.completedFuture(20_000L))
        // Restarting with 20000 already stored exceeds max_aggregate_size, giving 129.
        assertEquals(129, limiter.getLogStoreStatus(step))
    }

    @Test
    fun `finalizing skips the current V3 session and Opened ids are deleted`() {
        applyConfigurations()
        // Begins a real V3 session so there is a current id that finalization must skip.
        SessionV3Manager.handleEvent(SessionEvent.BeginSession(true))
        drain("SR-ordered-exec") // the start finalizes RUNNING rows, so the rows below go in after it
        val current = SessionV3Manager.currentSession!!.id
        repository.insert(SessionInfo("old", 1, 1u, "RUNNING"))
        repository.insert(SessionInfo(current, 2, 2u, "RUNNING"))
        File(srDir, "old/logs.txt").apply { parentFile!!.mkdirs() }.writeText("{}\n")

        // Even a Closed result with no ids finalizes RUNNING rows, except the one for the current
        // session.
        V3SessionSyncResultEventBus.post(SessionIdsState.Closed(emptyList()))
        await("the old session finalized") { status("old") == "OFFLINE" }
        assertEquals("RUNNING", status(current))
        assertTrue(File(srDir, "old/logs-cp.txt").exists())

        // An Opened result deletes both the named session's row and its directory.
        V3SessionSyncResultEventBus.post(SessionIdsState.Opened(listOf("old")))
        await("the old session deleted") { status("old") == null && !File(srDir, "old").exists() }
        // Ends the real session so it does not carry into the next test.
        SessionV3Manager.handleEvent(SessionEvent.EndSession(false))
    }

    @Test
    fun `a failed upload keeps the session and turning the feature off deletes it`() {
        applyConfigurations()
        // Points uploads at port 1 so the upload fails.
        SettingsManager.getInstance().baseUrl = "http://127.0.0.1:1"
        repository.insert(SessionInfo("s2", 1, 3u, "OFFLINE"))
        val logsCopy = File(srDir, "s2/logs-cp.txt").apply { parentFile!!.mkdirs() }
        logsCopy.writeText("{}\n")

        V3SessionSyncResultEventBus.post(SessionIdsState.Closed(listOf("s2")))
        // The Closed result moves the OFFLINE row to READY_FOR_SYNC before the upload is tried.
        await("READY_FOR_SYNC") { status("s2") == "READY_FOR_SYNC" }
        drain("SR-ordered-exec")
        // Draining both keys makes sure the failed attempt has finished; the row and logs copy
        // must remain.
        drain("SR-sync")
        assertTrue(logsCopy.exists())
        assertEquals("READY_FOR_SYNC", status("s2"))

        // Disabling the feature deletes stored sessions even when they are still READY_FOR_SYNC.
        configure("""{"enabled": false}""")
        applyConfigurations()
        await("the stored session deleted") { status("s2") == null && !logsCopy.parentFile!!.exists() }
    }

    private fun configure(sessionReplay: String) =
        ReplayConfigurations.getInstance().handleFeaturesResponse(JSONObject("""{"session_replay": $sessionReplay}"""))

    /**
     * Two link requests follow the change because work the first request queues is only seen to
     * finish by the second.
     */
    private fun applyConfigurations() {
        state.onFeatureConfigurationsChanged()
        link()
        link()
    }

    /**
     * Returns null when no row exists for the id.
     */
    private fun status(id: String) = repository.all.firstOrNull { it.suuid == id }?.status

    /**
     * The link arrives through a callback, so it is bridged to a future and awaited for up to ten
     * seconds.
     */
    private fun link(): String? = CompletableFuture<String?>()
        .also { future -> state.requestSessionReplayLink { future.complete(it) } }
        .get(10, TimeUnit.SECONDS)

    private fun drain(key: String) = CoreServiceLocator.getOrderedExecutor().submit(key) {}.get(10, TimeUnit.SECONDS)

    private fun log(type: String) = object : SessionLog {
        // A minimal log whose JSON is empty, so only its type affects the limiter.
        override val srJsonRep = JSONObject()
        override val logType = type
    }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private companion object {
        const val ENABLED = """{"enabled": true, "base_url": "https://replay.example"}"""
    }
}
