/*
 * Source-only type annotation that Android lint uses to limit a String to the listed constants,
 * currently just FORCE_RESTART.
 */
package com.instabug.library.frustratingexperience

import androidx.annotation.StringDef

@StringDef(value = [FrustratingExperienceType.FORCE_RESTART])
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.TYPE)
annotation class FrustratingExperienceType {

    companion object {
        const val FORCE_RESTART = "Force restarts"
    }
}
