package com.instabug.library.internal.crossplatform

/**
 * Snapshot of every cross-platform core-feature flag plus the network-log character limit.
 */
data class CoreFeaturesState(
    val isW3CExternalTraceIdEnabled: Boolean,
    val isAttachingGeneratedHeaderEnabled: Boolean,
    val isAttachingCapturedHeaderEnabled: Boolean,
    val networkLogCharLimit: Int
)
