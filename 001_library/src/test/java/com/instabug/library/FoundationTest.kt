/*
 * Robolectric tests of core pieces, each run after a fresh SDK build. They cover version storage
 * for over-the-air updates, manifest reading and platform mapping, upserting user attributes,
 * span-scoped file operations with an oldest-first file limit, and the lifecycle and app-state
 * event buses. The assertions record the behavior each piece is expected to keep.
 */
package com.instabug.library

import android.app.Application
import android.os.Bundle
import com.instabug.library.core.eventbus.ActivityLifecycleSubscriberImpl
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.CurrentActivityLifeCycleEventBus
import com.instabug.library.core.eventbus.DefaultActivityLifeCycleEventHandler
import com.instabug.library.internal.filestore.CreateNewFile
import com.instabug.library.internal.filestore.DeleteOldestFilesOnLimit
import com.instabug.library.internal.filestore.Directory
import com.instabug.library.internal.filestore.FileSelector
import com.instabug.library.internal.filestore.JSONObjectAggregator
import com.instabug.library.internal.filestore.MatchingIDSpanSelector
import com.instabug.library.internal.filestore.OperationScopeBuilder
import com.instabug.library.internal.filestore.ReadJSONFromFile
import com.instabug.library.internal.filestore.SpanDirectory
import com.instabug.library.internal.filestore.WriteJSONToFile
import com.instabug.library.internal.storage.cache.db.UserAttributesDbHelper
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.settings.ManifestConfig
import com.instabug.library.tracking.ActivityLifeCycleEvent
import com.instabug.library.util.overairversion.CodePushVersionHandler
import com.instabug.library.util.overairversion.ExpoVersionHandler
import com.instabug.library.util.overairversion.OverAirVersionHandlerFactory
import com.instabug.library.util.overairversion.OverAirVersionType
import com.instabug.library.util.overairversion.OverAirVersionUpdater
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FoundationTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun build() {
        // Builds the SDK before every test with the "token" token and floating-button invocation.
        Instabug.Builder(app, "token", InstabugInvocationEvent.FLOATING_BUTTON).build()
    }

    @Test
    fun overAirVersionIsStoredTruncatedAndResetWhenBlank() {
        val updater = OverAirVersionUpdater(OverAirVersionHandlerFactory())
        // The version is expected to be trimmed and prefixed: "  1.2.3 " on CODE_PUSH appends as
        // "+codepush:1.2.3".
        updater.update("  1.2.3 ", OverAirVersionType.CODE_PUSH, true)
        assertEquals("5.0+codepush:1.2.3", CodePushVersionHandler.appendVersion("5.0"))

        updater.update("e".repeat(40), OverAirVersionType.EXPO, false)
        // A 40-character Expo version is expected to be cut to its first 36 characters.
        assertEquals("5.0+expo:" + "e".repeat(36), ExpoVersionHandler.appendVersion("5.0"))

        // A blank version is expected to clear the stored one, leaving the base version unchanged.
        updater.update(" ", OverAirVersionType.CODE_PUSH, true)
        assertEquals("5.0", CodePushVersionHandler.appendVersion("5.0"))
    }

    @Test
    fun manifestGivesTokenAndMapsPlatformWithFallback() {
        // Puts the meta-data on Robolectric's package info so ManifestConfig reads it as if it
        // came from the manifest.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        info.metaData = Bundle().apply {
            putString("com.instabug.library.application_token", "manifest-token")
            putString("com.instabug.library.ibg_platform", "FLUTTER")
        }
        // Clears the cached singleton by reflection so that getInstance reads the new meta-data.
        ManifestConfig::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val config = ManifestConfig.getInstance(app)
        assertEquals("manifest-token", config.appToken)
        // With FLUTTER in the meta-data, mapPlatform is expected to turn 2 into 8.
        assertEquals(8, config.mapPlatform(2))
        // An unknown platform name is expected to fall back to the value paired with it, 3.
        assertEquals(3, PlatformTypeMapper().map("UNKNOWN" to 3))
    }

    @Test
    fun userAttributesAreUpsertedRetrievedAndDeleted() {
        UserAttributesDbHelper.insert("name", "Ann")
        UserAttributesDbHelper.insert("email", "ann@x")
        // Inserting an existing key replaces its value: name goes from Ann to Bob, while email
        // stays.
        UserAttributesDbHelper.insert("name", "Bob")
        assertEquals("Bob", UserAttributesDbHelper.retrieve("name"))
        JSONObject(UserAttributesDbHelper.getUserAttributes()).let {
            assertEquals("Bob", it.getString("name"))
            assertEquals("ann@x", it.getString("email"))
        }

        UserAttributesDbHelper.delete("name")
        assertNull(UserAttributesDbHelper.retrieve("name"))
        // After the delete, the JSON string is expected to hold only the email entry, in exactly
        // this text.
        assertEquals("{\"email\":\"ann@x\"}", UserAttributesDbHelper.getUserAttributes())
    }

    @Test
    fun fileStoreCreatesWritesReadsAndDeletesOldestOnLimit() {
        // The current span is s2, while every operation below picks s1 by id.
        val root = SpanDirectory(app.filesDir, "spans").apply { currentSpanId = "s2" }
        // Only s1 is created on disk.
        File(root, "s1").mkdirs()
        // Every operation resolves data.json inside the chosen span directory.
        val selector = FileSelector<Directory> { File(it, "data.json") }

        // Creating the file and then writing {"a":1} into it are chained into one operation run on
        // span s1.
        val write = OperationScopeBuilder(CreateNewFile(selector))
            .continueWith(WriteJSONToFile(selector, JSONObject().put("a", 1)))
            .onSpan(MatchingIDSpanSelector<SpanDirectory, Directory>("s1"))
        write(root)
        val read = OperationScopeBuilder(ReadJSONFromFile(selector, JSONObjectAggregator()))
            .onSpan(MatchingIDSpanSelector<SpanDirectory, Directory>("s1"))
        // Reads the file back through the aggregator and expects the written value.
        assertEquals(1, read(root)?.getInt("a"))
        // A span id that matches no directory is expected to give null rather than throw.
        assertNull(OperationScopeBuilder(ReadJSONFromFile(selector, JSONObjectAggregator()))
            .onSpan(MatchingIDSpanSelector<SpanDirectory, Directory>("missing")).invoke(root))

        // Four files with modification times of 10, 20, 30 and 40 seconds, so f1 is the oldest.
        val dir = Directory(app.filesDir, "limited").apply { mkdirs() }
        (1..4).forEach { File(dir, "f$it").apply { writeText("$it"); setLastModified(it * 10_000L) } }
        // With a limit of 2, the two oldest files, f1 and f2, are expected to go. Sorting makes
        // the check independent of listing order.
        DeleteOldestFilesOnLimit<Directory>(2).invoke(dir)
        assertEquals(listOf("f3", "f4"), dir.list()!!.sorted())
    }

    @Test
    fun lifecycleEventsAreForwardedAndStaleAppStatesDropped() {
        val handled = mutableListOf<String>()
        // The handler overrides only the resumed and stopped callbacks.
        val subscriber = ActivityLifecycleSubscriberImpl(object : DefaultActivityLifeCycleEventHandler {
            override fun handleActivityResumed() { handled += "resumed" }
            override fun handleActivityStopped() { handled += "stopped" }
        })
        subscriber.subscribe()
        CurrentActivityLifeCycleEventBus.post(ActivityLifeCycleEvent.RESUMED)
        CurrentActivityLifeCycleEventBus.post(ActivityLifeCycleEvent.STOPPED)
        // The RESUMED posted after unsubscribing is expected to go unhandled. Checking right after
        // posting expects delivery on the posting thread.
        subscriber.unsubscribe()
        CurrentActivityLifeCycleEventBus.post(ActivityLifeCycleEvent.RESUMED)
        assertEquals(listOf("resumed", "stopped"), handled)

        // A thread-safe list and a latch, because app-state events may arrive on another thread.
        val received = CopyOnWriteArrayList<AppStateEvent>()
        val latch = CountDownLatch(2)
        val disposable = AppStateEventBus.subscribe { received += it; latch.countDown() }
        val first = AppStateEvent.ForegroundAppStateEvent()
        // The 2 ms pause separates the two events' creation. Re-emitting first after the newer
        // second is expected to be dropped as stale.
        Thread.sleep(2)
        val second = AppStateEvent.BackgroundAppStateEvent()
        AppStateEventBus.emit(first)
        AppStateEventBus.emit(second)
        AppStateEventBus.emit(first)
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        // The extra 100 ms gives a wrongly delivered third event time to arrive before the list is
        // checked.
        Thread.sleep(100)
        disposable.dispose()
        assertEquals(listOf(first, second), received.toList())
    }
}
