package com.instabug.library.interactionstracking

import android.view.View

/**
 * Finds the node a gesture at ([x], [y]) on the screen acted on, with the gesture it counts as.
 */
internal interface TouchTargetFinder {
    fun findTouchTarget(rootView: View, x: Float, y: Float, gestureType: String): Pair<IBGUINode, String>?
}
