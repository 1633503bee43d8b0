/*
 * Copies the network settings from a features response into the interception provider.
 * handleFeaturesResponse first stores the body size limit. If network_config is present, it then
 * applies the v2 interception, W3C, log body and automasking sections and notifies
 * CoreFeaturesController once. If network_config is missing, it resets the provider and notifies
 * instead. A missing subsection either falls back to a default or triggers that group's reset
 * method.
 */
package com.instabug.library.networkinterception.config

import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsHandler
import com.instabug.library.internal.crossplatform.CoreFeaturesController
import com.instabug.library.util.NetworkInterceptionBEState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies the network interception configurations of the features response to the provider.
 */
internal class NetworkInterceptionConfigApplier(
    private val configurationProvider: IBGNetworkInterceptionConfigurationProvider,
    private val cpConfigurationsProvider: CoreFeaturesController
) : FeatureFlagsConfigsHandler {

    /**
     * Missing keys switch W3C off: the percentage defaults to 0.0 and both header flags default to
     * false.
     */
    private fun applyW3CConfig(networkObject: JSONObject) {
        networkObject.optDouble("w3c_external_trace_id_enabled", 0.0).also {
            configurationProvider.setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(it)
        }
        networkObject.optBoolean("w3c_generated_header", false).also {
            configurationProvider.isAttachingGeneratedW3CExternalTraceIdFeatureAvailable = it
        }
        networkObject.optBoolean("w3c_caught_header", false).also {
            configurationProvider.isAttachingCapturedW3CExternalTraceIdFeatureAvailable = it
        }
    }

    private fun applyV2InterceptionConfig(networkObject: JSONObject) {
        networkObject.optJSONObject("an_network_v2")?.let {
            // Unlike the W3C and automasking percentages, this one defaults to 1.0, so a v2 object
            // without an enabled key still leaves v2 available.
            it.optDouble("enabled", 1.0).also { availability ->
                configurationProvider.setV2InterceptionFeatureAvailabilityPercentage(availability)
            }
            configurationProvider.v2OkHttpInterceptorBEState = getInterceptorBeState(it, "okhttp")
            configurationProvider.v2UrlConnectionInterceptorBEState = getInterceptorBeState(it, "urlconnection")
            configurationProvider.v2GrpcInterceptorBEState = getInterceptorBeState(it, "grpc")
            configurationProvider.v2GqlFeatureAvailable = it.optBoolean("gql_enabled", false)
            applySanitizationConfig(it)
        } ?: configurationProvider.resetV2InterceptionFlags()
    }

    // Builds a bit mask: 1 = enabled, 2 = request body, 4 = response body; all set when the key is missing
    private fun getInterceptorBeState(parentObject: JSONObject, interceptorKey: String): Int {
        return parentObject.optJSONObject(interceptorKey)?.let {
            var state = 0
            // Each flag defaults to true, so {"res_body_cl": false} still adds the enabled and
            // request body flags.
            if (it.optBoolean("enabled", true)) {
                state = NetworkInterceptionBEState.addState(state, 1)
            }
            if (it.optBoolean("req_body_cl", true)) {
                state = NetworkInterceptionBEState.addState(state, 2)
            }
            if (it.optBoolean("res_body_cl", true)) {
                state = NetworkInterceptionBEState.addState(state, 4)
            }
            state
        } ?: NetworkInterceptionDefaults.INTERCEPTOR_BE_STATE
    }

    /**
     * When sanitization is absent its flags are reset; when it is present, man_enabled defaults to
     * true and the query keys fall back to the default set.
     */
    private fun applySanitizationConfig(v2Config: JSONObject) {
        v2Config.optJSONObject("sanitization")?.also {
            configurationProvider.v2ManualSanitizationAvailable = it.optBoolean(
                "man_enabled",
                true
            )
            configurationProvider.v2InstabugSanitizationQueryParams = it.parseStringSet(
                "ibg_query_keys",
                NetworkInterceptionDefaults.getDefaultV2SanitizationQueryParams()
            )
        } ?: configurationProvider.resetV2SanitizationFlags()
    }

    /**
     * Only a missing or non-array key falls back to defaultValue; an empty array gives an empty
     * set, which turns off all default query keys.
     */
    private fun JSONObject.parseStringSet(key: String, defaultValue: Set<String>): Set<String> =
        optJSONArray(key)?.let { array ->
            HashSet<String>().apply {
                repeat(array.length()) {
                    add(array.getString(it))
                }
            }
        } ?: defaultValue

    private fun applyAutoMaskingConfig(autoMaskingJsonObject: JSONObject?) {
        autoMaskingJsonObject?.let {
            it.optDouble("enabled", 0.0).also { availability ->
                configurationProvider.setAutoMaskingFeatureAvailabilityPercentage(availability)
            }
            // A missing array gives an empty set here, unlike the sanitization query keys, which
            // fall back to defaults.
            applyAutoMaskingHeaderKeys(it.optJSONArray("header_additions"))
            applyAutoMaskingQueryKeys(it.optJSONArray("query_additions"))
        } ?: configurationProvider.resetAutoMasking()
    }

    private fun applyNetworkLogBodyConfig(networkObject: JSONObject) {
        // Only the backend flag is written, and it defaults to true; isNetworkLogBodyEnabledBySDK
        // is not changed.
        networkObject.optBoolean("log_body", true).also {
            configurationProvider.isNetworkLogBodyEnabledByBE = it
        }
    }

    private fun applyAutoMaskingHeaderKeys(headerKeys: JSONArray?) {
        configurationProvider.autoMaskingBEHeaderKeys = if (headerKeys == null) {
            emptySet()
        } else {
            headerKeys.toStringSet()
        }
    }

    private fun applyAutoMaskingQueryKeys(queryKeys: JSONArray?) {
        configurationProvider.autoMaskingBEQueryKeys = if (queryKeys == null) {
            emptySet()
        } else {
            queryKeys.toStringSet()
        }
    }

    /**
     * Elements are stringified and duplicates collapse, so ["Auth", 5, "Auth"] becomes {"Auth",
     * "5"}.
     */
    private fun JSONArray.toStringSet(): HashSet<String> = HashSet<String>().apply {
        repeat(length()) {
            add(get(it)?.toString() ?: "")
        }
    }

    /**
     * Listeners are notified after the provider is cleared, so they see the cleared values.
     */
    override fun reset() {
        configurationProvider.reset()
        cpConfigurationsProvider.notifyFeaturesStateChanged()
    }

    /**
     * network_log_char_limit is read from the top level and written before the branch, so it is
     * stored even when network_config is missing, just before reset() runs.
     */
    override fun handleFeaturesResponse(featuresResponse: JSONObject) {
        // max allowed body size, stored before listeners are notified below
        featuresResponse.optLong("network_log_char_limit", NetworkInterceptionDefaults.MAX_ALLOWED_BODY_SIZE_BYTES).also {
            configurationProvider.v2MaxAllowedBodySizeBytes = it
        }
        // network_config
        featuresResponse.optJSONObject("network_config")?.let {
            // Each section is applied before notifyFeaturesStateChanged, so listeners only see a
            // fully updated configuration.
            applyV2InterceptionConfig(it)
            applyW3CConfig(it)
            applyNetworkLogBodyConfig(it)
            applyAutoMaskingConfig(it.optJSONObject("sdk_automasking"))
            cpConfigurationsProvider.notifyFeaturesStateChanged()
        } ?: reset()
    }
}
