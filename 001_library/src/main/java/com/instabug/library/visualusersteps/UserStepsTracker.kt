package com.instabug.library.visualusersteps

/**
 * Takes the steps the app reports itself.
 */
interface UserStepsTracker {
    fun addUserStep(timestamp: Long, stepType: String, message: String, label: String?, viewType: String)
}
