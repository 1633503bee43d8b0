/*
 * Callbacks for a composed screen. Entry may return a node or null, and later lifecycle events
 * receive that node.
 */
package com.instabug.library.tracking

import android.view.View

internal interface ComposeLifeCycleMonitor {
    fun onEnteringComposition(activityId: Int, id: Int, screenName: String, view: View?): ComposeNode?
    fun onOwnerStarted(node: ComposeNode)
    fun onOwnerResumed(node: ComposeNode)
    fun onOwnerPaused(node: ComposeNode)
    fun onOwnerStopped(node: ComposeNode)
    fun onExitingComposition(node: ComposeNode)
}
