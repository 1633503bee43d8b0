/*
 * Backs each network interception setting with its own preference key, so values survive restarts
 * and read their defaults while no context exists. Availabilities are stored as booleans, and key
 * sets as JSON array text parsed on every read. Derived flags combine a stored availability with
 * an SDK-side switch or with whether the SDK is built. The resets nest: reset calls
 * resetV2InterceptionFlags, which calls resetV2SanitizationFlags, and then clears W3C, body and
 * auto-masking state.
 */
package com.instabug.library.networkinterception.config

import com.instabug.library.Instabug
import com.instabug.library.internal.sharedpreferences.CorePrefFactory
import org.json.JSONArray
import kotlin.random.Random

/**
 * Keeps the network interception settings in the SDK's preferences. A percentage from the backend
 * is drawn against once, when it is set, and the outcome is kept as the feature's availability.
 */
internal class CorePrefNetworkInterceptionConfigurationProvider(
    prefs: CorePrefFactory
) : IBGNetworkInterceptionConfigurationProvider {

    /**
     * Private backing for the public availability getters; only the percentage setters and the
     * resets write them.
     */
    private var v2InterceptionAvailable: Boolean by prefs.create("ni_v2_available", false)
    private var w3cAvailable: Boolean by prefs.create("ni_w3c_available", false)
    private var autoMaskingAvailable: Boolean by prefs.create("ni_auto_masking_available", false)
    /**
     * Null means nothing stored, which the set getters turn into their default set.
     */
    private var autoMaskingBEHeaderKeysJson: String? by prefs.create("ni_auto_masking_header_keys", null)
    private var autoMaskingBEQueryKeysJson: String? by prefs.create("ni_auto_masking_query_keys", null)
    private var sanitizationQueryParamsJson: String? by prefs.create("ni_v2_sanitization_query_keys", null)

    /**
     * Random.nextDouble() lies in [0, 1), so 0.0 never passes and 1.0 or more always passes; 0.25
     * passes about one call in four.
     */
    private fun isDrawnIn(percentage: Double) = Random.nextDouble() < percentage

    /**
     * Null gives the default; otherwise the array's strings become a set, dropping duplicates, so
     * ["a","a","b"] gives {a, b}. Text that is not a JSON array makes JSONArray throw
     * JSONException.
     */
    private fun String?.toSet(default: Set<String>): Set<String> =
        this?.let { json -> JSONArray(json).let { array -> (0 until array.length()).map { array.getString(it) }.toSet() } }
            ?: default

    private fun Set<String>.toJson(): String = JSONArray(this).toString()

    override val isV2InterceptionFeatureAvailable: Boolean
        get() = v2InterceptionAvailable

    override fun setV2InterceptionFeatureAvailabilityPercentage(percentage: Double) {
        v2InterceptionAvailable = isDrawnIn(percentage)
    }

    override fun isW3CNetworkExternalTraceIdEnabled(): Boolean = w3cAvailable

    override fun setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(percentage: Double) {
        w3cAvailable = isDrawnIn(percentage)
    }

    override var isAttachingGeneratedW3CExternalTraceIdFeatureAvailable: Boolean
        by prefs.create("ni_w3c_generated_header", false)

    /**
     * The generated-header switch counts only while W3C support is drawn in; a false w3cAvailable
     * overrides it.
     */
    override fun isAttachingGeneratedW3CExternalTraceIdEnabled(): Boolean =
        isW3CNetworkExternalTraceIdEnabled() && isAttachingGeneratedW3CExternalTraceIdFeatureAvailable

    override var isAttachingCapturedW3CExternalTraceIdFeatureAvailable: Boolean
        by prefs.create("ni_w3c_caught_header", false)

    override fun isAttachingCapturedW3CExternalTraceIdEnabled(): Boolean =
        isW3CNetworkExternalTraceIdEnabled() && isAttachingCapturedW3CExternalTraceIdFeatureAvailable

    override var isNetworkLogBodyEnabledByBE: Boolean by prefs.create("ni_log_body_be", true)

    override var isNetworkLogBodyEnabledBySDK: Boolean by prefs.create("ni_log_body_sdk", true)

    /**
     * Both switches start true, so bodies are captured until either side turns its switch off.
     */
    override val shouldCaptureNetworkBodyLogs: Boolean
        get() = isNetworkLogBodyEnabledByBE && isNetworkLogBodyEnabledBySDK

    override val isAutoMaskingAvailable: Boolean
        get() = autoMaskingAvailable

    override fun setAutoMaskingFeatureAvailabilityPercentage(percentage: Double) {
        autoMaskingAvailable = isDrawnIn(percentage)
    }

    /**
     * Defaults to true, so auto masking turns on as soon as its availability is drawn in.
     */
    override var isAutoMaskingSDKEnabled: Boolean by prefs.create("ni_auto_masking_sdk", true)

    override val isAutoMaskingEnabled: Boolean
        get() = isAutoMaskingAvailable && isAutoMaskingSDKEnabled

    override var autoMaskingBEHeaderKeys: Set<String>
        get() = autoMaskingBEHeaderKeysJson.toSet(emptySet())
        set(value) {
            autoMaskingBEHeaderKeysJson = value.toJson()
        }

    override var autoMaskingBEQueryKeys: Set<String>
        get() = autoMaskingBEQueryKeysJson.toSet(emptySet())
        set(value) {
            autoMaskingBEQueryKeysJson = value.toJson()
        }

    /**
     * Follows whether the SDK is built, not a stored key, so no reset changes it.
     */
    override val networkInterceptionEnabled: Boolean
        get() = Instabug.isBuilt()

    override val networkInterceptionV2Enabled: Boolean
        get() = networkInterceptionEnabled && isV2InterceptionFeatureAvailable

    override var v2MaxAllowedBodySizeBytes: Long
        by prefs.create("ni_v2_max_body_size", NetworkInterceptionDefaults.MAX_ALLOWED_BODY_SIZE_BYTES)

    override var v2OkHttpInterceptorBEState: Int
        by prefs.create("ni_v2_okhttp_state", NetworkInterceptionDefaults.INTERCEPTOR_BE_STATE)
    override var v2UrlConnectionInterceptorBEState: Int
        by prefs.create("ni_v2_urlconnection_state", NetworkInterceptionDefaults.INTERCEPTOR_BE_STATE)
    override var v2GrpcInterceptorBEState: Int
        by prefs.create("ni_v2_grpc_state", NetworkInterceptionDefaults.INTERCEPTOR_BE_STATE)

    override var v2GqlFeatureAvailable: Boolean by prefs.create("ni_v2_gql", false)

    override var v2ManualSanitizationAvailable: Boolean by prefs.create("ni_v2_manual_sanitization", true)

    override val v2ManualSanitizationEnabled: Boolean
        get() = networkInterceptionV2Enabled && v2ManualSanitizationAvailable

    override var v2InstabugSanitizationQueryParams: Set<String>
        get() = sanitizationQueryParamsJson.toSet(NetworkInterceptionDefaults.getDefaultV2SanitizationQueryParams())
        set(value) {
            sanitizationQueryParamsJson = value.toJson()
        }

    /**
     * Infix and binds tighter than !=, so this means (state and 1) != 0: states 1 and 3 enable V2,
     * while 0 and 2 do not.
     */
    override fun Int.isV2InterceptorEnabled(): Boolean = networkInterceptionV2Enabled && this and 1 != 0

    /**
     * For one state V1 and V2 are never both on: state 2 on a built SDK gives V1, and state 1
     * gives V2 only when V2 is drawn in, else V1.
     */
    override fun Int.isV1InterceptorEnabled(): Boolean = networkInterceptionEnabled && !isV2InterceptorEnabled()

    /**
     * Both key sets read as empty afterwards; isAutoMaskingSDKEnabled keeps its value.
     */
    override fun resetAutoMasking() {
        autoMaskingAvailable = false
        autoMaskingBEHeaderKeysJson = null
        autoMaskingBEQueryKeysJson = null
    }

    /**
     * Puts the per-client states back to their default and turns off V2 and GraphQL availability;
     * v2MaxAllowedBodySizeBytes keeps its value.
     */
    override fun resetV2InterceptionFlags() {
        v2InterceptionAvailable = false
        v2OkHttpInterceptorBEState = NetworkInterceptionDefaults.INTERCEPTOR_BE_STATE
        v2UrlConnectionInterceptorBEState = NetworkInterceptionDefaults.INTERCEPTOR_BE_STATE
        v2GrpcInterceptorBEState = NetworkInterceptionDefaults.INTERCEPTOR_BE_STATE
        v2GqlFeatureAvailable = false
        resetV2SanitizationFlags()
    }

    /**
     * Manual sanitization returns to true, and the query parameters read as the default set again.
     */
    override fun resetV2SanitizationFlags() {
        v2ManualSanitizationAvailable = true
        sanitizationQueryParamsJson = null
    }

    /**
     * isNetworkLogBodyEnabledBySDK, isAutoMaskingSDKEnabled and the maximum body size keep their
     * values, so SDK-side choices outlast a reset.
     */
    override fun reset() {
        resetV2InterceptionFlags()
        w3cAvailable = false
        isAttachingGeneratedW3CExternalTraceIdFeatureAvailable = false
        isAttachingCapturedW3CExternalTraceIdFeatureAvailable = false
        isNetworkLogBodyEnabledByBE = true
        resetAutoMasking()
    }
}
