package com.instabug.library.visualusersteps

/**
 * A repro step; one with no [stepType] stands for the visit to a screen ([Parent]) itself.
 */
class VisualUserStep(
    val stepType: String?,
    val screenName: String?,
    val parentScreenId: String?,
    val view: String?,
    val icon: String?,
    val date: Long,
    val screenshotId: String? = null
)
