package com.instabug.library.visualusersteps

/**
 * A visit to one screen: its screenshot and the steps taken on it, oldest first.
 */
class Parent(val id: String, val screenName: String?) {
    var screenshotId: String? = null
    val steps: MutableList<VisualUserStep> = mutableListOf()
}
