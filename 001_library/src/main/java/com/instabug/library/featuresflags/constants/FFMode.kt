/*
 * Integer feature flag modes; the response handler clears the cache for DISABLED and fetches flags
 * for the others.
 */
package com.instabug.library.featuresflags.constants

@kotlin.annotation.Retention(AnnotationRetention.RUNTIME)
internal annotation class FFMode {
    companion object {
        const val DISABLED = 0
        const val FF = 1
        const val EXPERIMENTS = 2
    }
}
