/*
 * Activity lifecycle callbacks used to time the review dialog; RatingDialogDetectorImpl adds that
 * time to the session.
 */
package com.instabug.library.sessionV3.ratingDialogDetection

import android.app.Activity

interface RatingDialogDetector {
    fun onActivityCreated(activity: Activity)
    fun onActivityResumed(activityName: String?)
    fun onActivityDestroyed(activityName: String?)
}
