/*
 * Robolectric tests that build the SDK against a local BackendServer serving a fixed features
 * JSON. They check the build guard, feature flags, the network log character limit, sessions, and
 * the cross-platform feature-state callbacks. Each build waits on the features-updated listener.
 * After each test the listeners are cleared and the server is stopped.
 */
package com.instabug.library

import android.app.Activity
import backend.BackendServer
import com.instabug.library.internal.crossplatform.CoreFeature
import com.instabug.library.internal.crossplatform.CoreFeaturesState
import com.instabug.library.internal.crossplatform.InternalCore
import com.instabug.library.networkinterception.NetworkInterceptionServiceLocator
import com.instabug.library.sessionV3.manager.SessionV3Manager
import com.instabug.library.settings.SettingsManager
import com.instabug.library.core.eventbus.CurrentActivityLifeCycleEventBus
import com.instabug.library.tracking.ActivityLifeCycleEvent
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {

    /**
     * Default features: external trace id on as 1.0, generated header on, and a network log limit
     * of 4000 characters.
     */
    private val features = """{"network_config": {"w3c_external_trace_id_enabled": 1.0, "w3c_generated_header": true},
        "session_replay": {"enabled": true, "network_log_char_limit": 4000}}"""
    /**
     * Started with port 0; the tests read the server's port back for the base URL.
     */
    private val backend = BackendServer(0, features, emptyMap()).start()

    @After
    fun stop() {
        // Clearing the listeners stops a late callback from one test from reaching the latch or
        // queue of the next.
        InternalCore._setFeaturesStateListener(null)
        InternalCore._setOnFeaturesUpdatedListener(null)
        backend.stop()
    }

    private fun buildAndAwaitFeatures(server: BackendServer = backend) {
        val updated = CountDownLatch(1)
        // Set before the build, so a fast response cannot update the features before the latch is
        // wired.
        InternalCore._setOnFeaturesUpdatedListener { updated.countDown() }
        // Points the SDK at the local server before building, so the features request goes there.
        SettingsManager.getInstance().baseUrl = "http://127.0.0.1:${server.port}"
        InstabugInternalBuilder.buildInstabug(RuntimeEnvironment.getApplication())
        // Fails unless a features update arrives within 10 seconds.
        assertTrue(updated.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun buildPassesTheGuardFetchesTheFeaturesAndStartsSessions() {
        // Clears the Instabug singleton by reflection so that the guard sees an unbuilt SDK and
        // throws.
        Instabug::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        assertThrows(IllegalStateException::class.java) { APIBuildChecker.check() }

        buildAndAwaitFeatures()
        APIBuildChecker.check()
        assertEquals("YOUR_APP_TOKEN", Instabug.getAppToken())
        // Both values come from the served features: the trace id value of 1.0 reads as enabled,
        // and the limit is 4000.
        assertTrue(InternalCore._isFeatureEnabled(CoreFeature.W3C_EXTERNAL_TRACE_ID))
        assertEquals(4000, InternalCore.get_networkLogCharLimit())

        // Setting up an activity is expected to start a v3 session. The activity is then torn
        // down.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertNotNull(SessionV3Manager.currentSession)
        activity.pause().stop().destroy()
    }

    @Test
    fun crossPlatformCallersGetTheFeaturesStateAsTheResponseChangesIt() {
        buildAndAwaitFeatures()
        val states = LinkedBlockingQueue<CoreFeaturesState>()
        InternalCore._setFeaturesStateListener { states += it }
        // Feeds a response straight to the handler, without the server, with the trace id turned
        // off.
        NetworkInterceptionServiceLocator.configurationHandler().handleFeaturesResponse(
            JSONObject("""{"network_config": {"w3c_external_trace_id_enabled": 0.0}}""")
        )
        // Expects three false flags, and the limit kept at 4000 because this response does not set
        // one.
        assertEquals(CoreFeaturesState(false, false, false, 4000), states.poll(5, TimeUnit.SECONDS))

        val answer = LinkedBlockingQueue<Pair<Boolean, String>>()
        // The callback form answers asynchronously. The test expects the header flag off,
        // delivered on a thread that is neither main nor the test's own.
        InternalCore._isFeatureEnabled(CoreFeature.W3C_ATTACHING_GENERATED_HEADER) {
            answer += it to Thread.currentThread().name
        }
        val (enabled, thread) = answer.poll(5, TimeUnit.SECONDS)!!
        assertFalse(enabled)
        assertTrue(thread != "main" && thread != Thread.currentThread().name)
    }

    @Test
    fun aSecondBuildRegistersNothingAgainAndTheListenerGetsTheNewResponsesLimit() {
        buildAndAwaitFeatures()
        val states = LinkedBlockingQueue<CoreFeaturesState>()
        InternalCore._setFeaturesStateListener { states += it }
        // A second server that serves only a limit of 777. After rebuilding against it, the last
        // state received must carry 777.
        val second = BackendServer(0, """{"session_replay": {"enabled": true, "network_log_char_limit": 777}}""", emptyMap()).start()
        buildAndAwaitFeatures(second)
        second.stop()
        assertEquals(777, states.last().networkLogCharLimit)

        val resumed = mutableListOf<ActivityLifeCycleEvent>()
        val subscription = CurrentActivityLifeCycleEventBus.subscribe { if (it == ActivityLifeCycleEvent.RESUMED) resumed += it }
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        subscription.dispose()
        // Exactly one RESUMED after the second build shows that lifecycle callbacks were not
        // registered twice.
        assertEquals(1, resumed.size)
    }

    @Test
    fun aFeaturesResponseThatIsNotJsonIsLoggedAsAFailedFetch() {
        // The body is cut off in the middle of an object, so parsing it fails.
        val cut = BackendServer(0, """{"feature_flags": {"mode": 1""", emptyMap()).start()
        SettingsManager.getInstance().baseUrl = "http://127.0.0.1:${cut.port}"
        // Builds without a latch because no features update is expected.
        InstabugInternalBuilder.buildInstabug(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 5000
        fun logged() = ShadowLog.getLogs().any { it.msg == "Fetching the features failed" && it.throwable is JSONException }
        // Polls the Robolectric log every 20 ms, for up to 5 seconds, for the failure message
        // carrying a JSONException.
        while (!logged() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The server is stopped before the assertion, so it stops even when the check fails.
        cut.stop()
        assertTrue(logged())
    }
}
