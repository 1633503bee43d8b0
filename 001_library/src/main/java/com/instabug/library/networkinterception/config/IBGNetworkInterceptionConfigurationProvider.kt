/*
 * Declares the network interception settings that NetworkInterceptionConfigApplier writes from the
 * features response. Rollouts are set as percentages but read as booleans, some features have
 * separate backend and SDK switches, and the reset methods clear whole groups of settings when a
 * response section is missing.
 */
package com.instabug.library.networkinterception.config

interface IBGNetworkInterceptionConfigurationProvider {
    val isV2InterceptionFeatureAvailable: Boolean
    fun setV2InterceptionFeatureAvailabilityPercentage(percentage: Double)
    fun isW3CNetworkExternalTraceIdEnabled(): Boolean
    fun setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(percentage: Double)
    var isAttachingGeneratedW3CExternalTraceIdFeatureAvailable: Boolean
    fun isAttachingGeneratedW3CExternalTraceIdEnabled(): Boolean
    var isAttachingCapturedW3CExternalTraceIdFeatureAvailable: Boolean
    fun isAttachingCapturedW3CExternalTraceIdEnabled(): Boolean
    /**
     * This is the backend switch and the next one is the SDK switch; the applier writes only this
     * one.
     */
    var isNetworkLogBodyEnabledByBE: Boolean
    var isNetworkLogBodyEnabledBySDK: Boolean
    val shouldCaptureNetworkBodyLogs: Boolean
    val isAutoMaskingAvailable: Boolean
    fun setAutoMaskingFeatureAvailabilityPercentage(percentage: Double)
    var isAutoMaskingSDKEnabled: Boolean
    val isAutoMaskingEnabled: Boolean
    var autoMaskingBEHeaderKeys: Set<String>
    var autoMaskingBEQueryKeys: Set<String>
    val networkInterceptionEnabled: Boolean
    val networkInterceptionV2Enabled: Boolean
    var v2MaxAllowedBodySizeBytes: Long

    /**
     * The applier sets each interceptor state to an integer built from flags 1, 2 and 4, or to a
     * default when that interceptor's object is absent.
     */
    var v2OkHttpInterceptorBEState: Int
    var v2UrlConnectionInterceptorBEState: Int
    var v2GrpcInterceptorBEState: Int
    var v2GqlFeatureAvailable: Boolean
    var v2ManualSanitizationAvailable: Boolean
    val v2ManualSanitizationEnabled: Boolean
    var v2InstabugSanitizationQueryParams: Set<String>

    /**
     * These are member extensions, so they can only be called with a provider in scope, for
     * example inside with(provider).
     */
    fun Int.isV2InterceptorEnabled(): Boolean
    fun Int.isV1InterceptorEnabled(): Boolean
    fun resetAutoMasking()
    fun resetV2InterceptionFlags()
    fun resetV2SanitizationFlags()
    fun reset()
}
