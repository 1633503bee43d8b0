/*
 * Backend values come in through handleFeaturesResponse and go into corePref-delegated fields,
 * each with a default used when the key is absent. The repro mode comes separately through handle
 * and lives only in memory. The getters combine both: repro steps need the feature on, repro_steps
 * and a mode above 0, and screenshots also need mode 2 and repro_screenshots. Every caller shares
 * one instance through getInstance.
 */
package com.instabug.library.sessionreplay.configurations

import com.instabug.library.internal.sharedpreferences.corePref
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import org.json.JSONObject

/**
 * Session replay's settings: the backend's from the features response's "session_replay" object
 * (kept in the core preferences), and the app's repro mode for session replay (0 off, 1 steps
 * without screenshots, 2 steps with screenshots).
 */
internal class ReplayConfigurations private constructor() :
    SessionReplayConfigurations, ReproConfigurationsProvider, ConfigurationsProvider {

    var isEnabled by corePref("sr_enabled", false)
    var baseUrl by corePref<String?>("sr_base_url", null)
    var monitoringConfigurations by corePref("sr_monitoring", true)
    var screenshotsQuality by corePref("sr_screenshots_quality", 50)
    private var networkLogs by corePref("sr_network_logs", true)
    private var instabugLogs by corePref("sr_sdk_logs", true)
    private var userSteps by corePref("sr_user_steps", true)
    private var reproSteps by corePref("sr_repro_steps", true)
    private var reproScreenshots by corePref("sr_repro_screenshots", true)
    private var maxLogsSize by corePref("sr_max_logs_size", 5f)
    private var maxScreenshotsSize by corePref("sr_max_screenshots_size", 10f)
    private var maxAggregateSize by corePref("sr_max_aggregate_size", 50f)
    private var coolDownDuration by corePref("sr_cool_down_duration", 10L)
    private var coolDownLimit by corePref("sr_cool_down_logs_limit", 100)
    private var charLimit by corePref("sr_network_log_char_limit", 10000)

    /**
     * Volatile so that a value set through handle is seen by readers on other threads; the default
     * of 2 enables both steps and screenshots on the SDK side until handle changes it.
     */
    @Volatile
    private var reproMode = 2

    override fun handleFeaturesResponse(featuresResponse: JSONObject) {
        // With no session_replay object every value resets to its default; reset in turn passes an
        // empty object, so the two calls do not recurse.
        val sr = featuresResponse.optJSONObject("session_replay") ?: return reset()
        isEnabled = sr.optBoolean("enabled", false)
        // An absent or empty base_url is stored as null.
        baseUrl = sr.optString("base_url").takeIf { it.isNotEmpty() }
        monitoringConfigurations = sr.optBoolean("monitoring", true)
        screenshotsQuality = sr.optInt("screenshots_quality", 50)
        networkLogs = sr.optBoolean("network_logs", true)
        instabugLogs = sr.optBoolean("sdk_logs", true)
        userSteps = sr.optBoolean("user_steps", true)
        reproSteps = sr.optBoolean("repro_steps", true)
        reproScreenshots = sr.optBoolean("repro_screenshots", true)
        maxLogsSize = sr.optDouble("max_logs_size", 5.0).toFloat()
        maxScreenshotsSize = sr.optDouble("max_screenshots_size", 10.0).toFloat()
        maxAggregateSize = sr.optDouble("max_aggregate_size", 50.0).toFloat()
        coolDownDuration = sr.optLong("cool_down_duration", 10)
        coolDownLimit = sr.optInt("cool_down_logs_limit", 100)
        charLimit = sr.optInt("network_log_char_limit", 10000)
    }

    /**
     * An empty object makes every opt call fall back, so isEnabled becomes false and the sizes
     * become 5, 10 and 50.
     */
    override fun reset() = handleFeaturesResponse(JSONObject().put("session_replay", JSONObject()))

    fun handle(modesMap: Map<Int, Int>) {
        // A map without key 4 leaves the mode as it was.
        modesMap[REPRO_AUTH_ID]?.let { reproMode = it }
    }

    fun getNetworkLogCharLimit(): Int = charLimit

    override fun isInstabugLogsEnabled() = instabugLogs
    override fun isUserStepsEnabled() = userSteps
    override fun isNetworkLogsEnabled() = networkLogs
    override fun isReproStepsEnabledSDK() = reproMode > 0
    override fun isReproScreenShotsEnabledSDK() = reproMode == 2
    override fun isReproScreenshotsAvailable() = reproScreenshots
    /**
     * Example: the feature on, repro_steps true and mode 1 give steps but no screenshots, since
     * screenshots need mode 2.
     */
    override fun isReproStepsEnabled() = isEnabled && reproSteps && isReproStepsEnabledSDK()
    override fun isReproScreenshotsEnabled() =
        isReproStepsEnabled() && isReproScreenShotsEnabledSDK() && isReproScreenshotsAvailable()
    override fun getReproProxyAuthId() = REPRO_AUTH_ID
    override fun getMaxLogsSizeMB() = maxLogsSize
    override fun getMaxScreenshotsSizeMB() = maxScreenshotsSize
    override fun getMaxAggregateSizeMB() = maxAggregateSize
    override fun getCoolDownDurationSeconds() = coolDownDuration
    override fun getCoolDownLogsLimit() = coolDownLimit

    companion object {
        /** Session replay's key in the app's repro modes map. */
        const val REPRO_AUTH_ID = 4

        /**
         * The constructor is private and lazy creation is synchronized by default, so all callers
         * share one instance.
         */
        private val shared by lazy { ReplayConfigurations() }

        @JvmStatic
        fun getInstance(): ReplayConfigurations = shared
    }
}
