/*
 * Exercises the feature-flag pipeline end to end under Robolectric. FeatureFlagsHandlersDispatcher
 * hands a features response to the service locator's configs handler and to any extra handlers.
 * The configs land in the shared configs provider, and the flag store is then trimmed or cleared
 * to match them. Each test starts from a freshly built SDK and an empty store, and dispatch blocks
 * until the manager's ordered executor has caught up, so assertions see the store changes. A last
 * test checks how EnhancementRequestBodyParams reshapes state items for each mode.
 */
package com.instabug.library.featuresflags

import com.instabug.library.Instabug
import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsHandler
import com.instabug.library.featuresflags.configs.FeatureFlagsHandlersDispatcher
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator
import com.instabug.library.featuresflags.managers.FeatureFlagsManagerImpl
import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.internal.servicelocator.Provider
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.model.State
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeatureFlagsTest {

    /**
     * Getters rather than stored values, so every access asks the service locator again, after
     * setUp has built the SDK.
     */
    private val store get() = FeaturesFlagServiceLocator.getFeaturesFlagDBManager()
    private val configs get() = FeaturesFlagServiceLocator.getFeaturesFlagsConfigsProvider()

    @Before
    fun setUp() {
        Instabug.Builder(RuntimeEnvironment.getApplication(), "app-token", InstabugInvocationEvent.FLOATING_BUTTON).build()
        // Otherwise the store keeps its contents between tests; clearing it here lets each test
        // count exact keys.
        store.deleteAll()
    }

    /**
     * A pair with a null value yields a flag whose value is null, as with "b" to null.
     */
    private fun flags(vararg pairs: Pair<String, String?>) = pairs.map { IBGFeatureFlag(it.first, it.second) }.toTypedArray()

    private fun dispatch(json: String, vararg others: FeatureFlagsConfigsHandler) {
        // The locator's configs handler always comes first, so the handlers passed in others get
        // the response after the configs are saved.
        val providers = listOf(Provider { FeaturesFlagServiceLocator.getFeaturesFlagsConfigsHandler() }) +
            others.map { Provider { it } }
        FeatureFlagsHandlersDispatcher(providers).handleFeaturesResponse(JSONObject(json))
        // Submitting an empty task under EXECUTION_KEY and waiting on it returns only after the
        // work queued before it under that key, provided the executor runs one key's tasks in
        // order.
        PoolProvider.getInstance().orderedExecutor.submit(FeatureFlagsManagerImpl.EXECUTION_KEY) {}.get()
    }

    /**
     * Keeps the response it is given, or throws when fail is set; wasReset shows whether the
     * dispatcher called reset on it.
     */
    private class Recording(private val fail: Boolean) : FeatureFlagsConfigsHandler {
        var handled: JSONObject? = null
        var wasReset = false
        override fun handleFeaturesResponse(featuresResponse: JSONObject) {
            if (fail) throw IllegalStateException("bad config")
            handled = featuresResponse
        }

        override fun reset() {
            wasReset = true
        }
    }

    @Test
    fun `features response reaches every handler, saves the configs and trims the store`() {
        store.insert(*flags("a" to "1", "b" to null, "c" to "3"))
        val throwing = Recording(fail = true)
        val after = Recording(fail = false)

        // With a limit of 2 and three stored flags a, b and c, the oldest flag, a, is trimmed,
        // leaving b and c.
        dispatch("""{"feature_flags": {"mode": 1, "limit": 2}}""", throwing, after)

        assertEquals(1, configs.mode)
        assertEquals(2, configs.storeLimit)
        assertEquals(listOf("b", "c"), store.fetchFlags(1f).map { it.key })
        // The throwing handler gets reset, while the handler after it still receives the response,
        // so one failure does not stop the rest.
        assertEquals(true, throwing.wasReset)
        assertEquals(1, after.handled?.getJSONObject("feature_flags")?.getInt("mode"))
        assertFalse(after.wasReset)
    }

    @Test
    fun `mode 0 clears the store and missing configs fall back to mode 2 and limit 200`() {
        store.insert(*flags("a" to "1"))
        dispatch("""{"feature_flags": {"mode": 0, "limit": 10}}""")
        assertEquals(emptyList<IBGFeatureFlag>(), store.fetchFlags(1f))

        // An empty response has no feature_flags object, so mode and limit fall back to 2 and 200.
        dispatch("{}")
        assertEquals(2, configs.mode)
        assertEquals(200, configs.storeLimit)
    }

    @Test
    fun `store replaces a duplicate key and fetches up to limit times percentage`() {
        configs.storeLimit = 4
        store.insert(*flags("a" to "1", "b" to "2"))
        // Inserting a again gives it the new value and moves it behind b, so the fetch order is b,
        // a, c.
        store.insert(*flags("a" to "3", "c" to null))

        assertEquals(listOf(IBGFeatureFlag("b", "2"), IBGFeatureFlag("a", "3"), IBGFeatureFlag("c", null)), store.fetchFlags(1f))
        // A percentage of 0.5 with a limit of 4 yields 4 × 0.5 = 2 flags.
        assertEquals(2, store.fetchFlags(0.5f).size)
    }

    @Test
    fun `request body items are shaped by mode`() {
        fun items() = listOf(
            State.StateItem<Any>("ff", JSONArray("""[{"key": "dark", "value": "on"}, {"key": "beta"}]""")),
            State.StateItem<Any>("experiments", JSONArray("""["exp1"]""")),
            State.StateItem<Any>("os", "15"),
            State.StateItem<Any>(null, "no key")
        )
        // The item with a null key appears in no mode's keys, so items without a key are dropped.
        val params = EnhancementRequestBodyParams()

        // Mode 0 drops the ff item and keeps the rest.
        assertEquals(setOf("experiments", "os"), params.getModifiedStateItemsMap(items(), 0).keys)
        // Mode 1 turns the ff array into a key-to-value object, and an entry without a value maps
        // to null.
        assertEquals("""{"dark":"on","beta":null}""", params.getModifiedStateItemsMap(items(), 1)["ff"].toString())
        assertEquals(setOf("experiments", "os", "ff"), params.getModifiedStateItemsMap(items(), 1).keys)
        val experiments = params.getModifiedStateItemsMap(items(), 2)
        assertFalse("ff" in experiments)
        // Mode 2 folds ff into experiments, appending "key -> value", or the bare key, after the
        // entries already there.
        assertEquals("""["exp1","dark -> on","beta"]""", experiments["experiments"].toString())
    }
}
