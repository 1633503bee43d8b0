/*
 * Declares the string error codes used as keys in the error-count maps of ScreenshotAnalytics and
 * ProductAnalyticsCollector. With SOURCE retention the annotation is dropped at compile time,
 * while the const values are inlined where they are used.
 */
package com.instabug.library.screenshot.analytics

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
annotation class ScreenshotsErrorCodes {
    companion object{
        const val UNKNOWN_EXCEPTION = "583"
        const val REPRO_STEPS_DISABLED_BE = "587"

        const val NO_STORAGE = "581"
        const val LOW_MEMORY = "582"

        // -- disabled by BR --- //
        const val BR_SCREENSHOTS_DISABLED_SDK = "5861"
        const val BR_REPRO_STEPS_DISABLED_SDK = "5881"
        const val BR_RSA_DISABLED_BE = "5851"

        // --- disabled by CR --- //
        const val CR_SCREENSHOTS_DISABLED_SDK = "5862"
        const val CR_REPRO_STEPS_DISABLED_SDK = "5882"
        const val CR_RSA_DISABLED_BE = "5852"


    }
}
