/*
 * Appends each part that is present after the step type, in a fixed order.
 */
package com.instabug.library.usersteps

/**
 * Words a user step, e.g. `TAP on "Login" of type "Button" in "com.example.MainActivity"`.
 */
object UserStepsMessageGenerator {

    @JvmStatic
    fun generateUserActionStepMessage(
        stepType: String,
        viewType: String?,
        resourceName: String?,
        label: String?,
        screenName: String?
    ): String = buildString {
        append(stepType)
        // An empty label or view type is skipped. An empty resource or screen name still adds its
        // phrase, so ("TAP", null, "btn", "", null) gives TAP with id "btn" in "".
        label?.takeIf { it.isNotEmpty() }?.let { append(" on \"").append(it).append('"') }
        viewType?.takeIf { it.isNotEmpty() }?.let { append(" of type \"").append(it).append('"') }
        resourceName?.let { append(" with id \"").append(it).append('"') }
        screenName?.let { append(" in \"").append(it).append('"') }
    }
}
