package com.instabug.library.internal.crossplatform

import androidx.annotation.IntDef

/**
 * The cross-platform core features whose state can be queried from other platforms.
 */
@Retention(AnnotationRetention.SOURCE)
@IntDef(
    CoreFeature.W3C_EXTERNAL_TRACE_ID,
    CoreFeature.W3C_ATTACHING_GENERATED_HEADER,
    CoreFeature.W3C_ATTACHING_CAPTURED_HEADER
)
/**
 * Other platforms pass these as plain Ints. Any value outside these three reads as disabled in
 * CoreFeaturesStateManager.
 */
annotation class CoreFeature {
    companion object {
        const val W3C_EXTERNAL_TRACE_ID = 1
        const val W3C_ATTACHING_GENERATED_HEADER = 2
        const val W3C_ATTACHING_CAPTURED_HEADER = 3
    }
}
