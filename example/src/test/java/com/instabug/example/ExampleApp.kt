/*
 * A single Robolectric test walks through an app's lifecycle against a local BackendServer and
 * prints what it sees rather than asserting. The listener and base URL are set before the SDK is
 * built, so they are already in place when it starts. The run then opens an activity, reads three
 * W3C feature flags and tears down in reverse order: activity, event subscription, then backend.
 */
package com.instabug.example

import android.app.Activity
import backend.BackendServer
import com.instabug.library.InstabugInternalBuilder
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.coreeventbus.SdkCoreEventBus
import com.instabug.library.internal.crossplatform.CoreFeature
import com.instabug.library.internal.crossplatform.InternalCore
import com.instabug.library.settings.SettingsManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * What an app does: starts the SDK, opens an activity, asks the SDK for a W3C feature.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        // Sets the external-trace-id and generated-header keys; the captured-header feature has no
        // key here.
        val features = """{"network_config": {"w3c_external_trace_id_enabled": 1.0, "w3c_generated_header": true}}"""
        // Port 0 lets the OS choose; backend.port reports the port actually bound.
        val backend = BackendServer(0, features, emptyMap()).start()
        println("backend stand-in on 127.0.0.1:${backend.port}, features $features")

        // One countDown from the features listener releases it. await returns false after ten
        // seconds, and that result is printed rather than failing the test.
        val featuresUpdated = CountDownLatch(1)
        InternalCore._setOnFeaturesUpdatedListener { featuresUpdated.countDown() }
        SettingsManager.getInstance().baseUrl = "http://127.0.0.1:${backend.port}"
        InstabugInternalBuilder.buildInstabug(RuntimeEnvironment.getApplication())
        println("SDK built; features applied: ${featuresUpdated.await(10, TimeUnit.SECONDS)}")

        val sessionEvents = SdkCoreEventBus.subscribe { if (it is IBGSdkCoreEvent.V3Session) println("session event: $it") }
        // setup() drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        println("activity resumed: ${activity.get().javaClass.simpleName}")

        println("W3C external trace id enabled: ${InternalCore._isFeatureEnabled(CoreFeature.W3C_EXTERNAL_TRACE_ID)}")
        println("W3C generated header attached: ${InternalCore._isFeatureEnabled(CoreFeature.W3C_ATTACHING_GENERATED_HEADER)}")
        println("W3C captured header attached: ${InternalCore._isFeatureEnabled(CoreFeature.W3C_ATTACHING_CAPTURED_HEADER)}")

        // The activity is taken down before the subscription is disposed, so session events raised
        // while it closes are still printed.
        activity.pause().stop().destroy()
        sessionEvents.dispose()
        backend.stop()
    }
}
