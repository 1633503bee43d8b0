/*
 * Places Compose screens in the screen tree and records their lifecycle as visual user steps.
 * onEnteringComposition attaches a new ComposeNode under the screen whose view is the nearest
 * ancestor of the composing view. The owner's start, resume, pause and stop callbacks then record
 * steps, and resume and pause also activate and deactivate the node. onExitingComposition detaches
 * the node and cleans it. Every callback catches its own exceptions, reports them to InstabugCore
 * and logs them, so tracking failures never reach the caller.
 */
package com.instabug.library.tracking

import android.view.View
import android.view.ViewParent
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import com.instabug.library.visualusersteps.ReproStepsCaptor

internal class IBGComposeLifeCycleMonitor(
    private val root: ScreenNode,
    private val reproStepsCaptor: ReproStepsCaptor
) : ComposeLifeCycleMonitor {


    /**
     * Returns null when the activity is not in the tree or when creating the node throws; a node
     * that is returned has already been added to its parent.
     */
    override fun onEnteringComposition(
        activityId: Int,
        id: Int,
        screenName: String,
        view: View?
    ): ComposeNode? = runCatching {
        findParent(activityId, view)?.let { parent ->
            ComposeNode.Factory.create(id, screenName, parent).also(parent::addChild)
        }
    }.onFailure {
        val message =
            "Something went wrong while adding started compose screen".constructErrorMessage(it)
        InstabugCore.reportError(it, message)
        InstabugSDKLogger.e("IBG-Core", message, it)
    }.getOrNull()

    override fun onOwnerStarted(node: ComposeNode) {
        runCatching {
            addStep("COMPOSE_STARTED", node.simpleName)
        }.onFailure {
            val message =
                "Something went wrong while adding started compose screen".constructErrorMessage(it)
            InstabugCore.reportError(it, message)
            InstabugSDKLogger.e("IBG-Core", message, it)
        }
    }

    override fun onOwnerResumed(node: ComposeNode) {
        runCatching {
            // The node is activated before any step is recorded, so the activation still happens
            // when ReproStepsGate drops the steps.
            node.activate()
            addParentResumeStep(node.parent)
            addStep("COMPOSE_RESUMED", node.simpleName)
        }.onFailure {
            val message =
                "Something went wrong while adding resuming compose screen".constructErrorMessage(it)
            InstabugCore.reportError(it, message)
            InstabugSDKLogger.e("IBG-Core", message, it)
        }
    }

    override fun onOwnerPaused(node: ComposeNode) {
        runCatching {
            node.deactivate()
            addStep("COMPOSE_PAUSED", node.simpleName)
        }.onFailure {
            val message =
                "Something went wrong while adding pausing compose screen".constructErrorMessage(it)
            InstabugCore.reportError(it, message)
            InstabugSDKLogger.e("IBG-Core", message, it)
        }
    }

    override fun onOwnerStopped(node: ComposeNode) {
        runCatching {
            addStep("COMPOSE_STOPPED", node.simpleName)
        }.onFailure {
            val message =
                "Something went wrong while adding started compose screen".constructErrorMessage(it)
            InstabugCore.reportError(it, message)
            InstabugSDKLogger.e("IBG-Core", message, it)
        }
    }

    override fun onExitingComposition(node: ComposeNode) {
        runCatching {
            // The node is removed from its parent by id before clean() runs; a node with no parent
            // is only cleaned.
            val parent = node.parent
            parent?.removeChild(node.id)
            node.clean()
            addStep("COMPOSE_DISPOSED", node.simpleName)
        }.onFailure {
            val message = "Something went wrong while removing disposed compose screen".constructErrorMessage(it)
            InstabugCore.reportError(it, message)
            InstabugSDKLogger.e("IBG-Core", message, it)
        }
    }

    /**
     * A resume is forwarded through ScreenLifecycleDispatcher only when the parent is an
     * ActivityScreen; any other parent, or none, adds nothing.
     */
    private fun addParentResumeStep(parent: ScreenNode?) {
        parent?.let {
            if (it is ActivityScreen) {
                ScreenLifecycleDispatcher.onActivityResumed(8, it)
            }
        }
    }

    private fun addStep(stepType: String, screenName: String) {
        // When the gate refuses, the step is skipped, but the node changes made earlier in the
        // same callback are kept.
        if (!ReproStepsGate.shouldAddStep()) return
        reproStepsCaptor.addVisualUserStep(stepType, screenName, screenName, null)
    }

    /**
     * Picks the screen owning the nearest of the view's first five ancestors,
     * falling back to the activity node itself.
     */
    private fun findParent(activityId: Int, view: View?): ScreenNode? {
        // An unknown activity id, or a child that is not a ScreenNode, yields null, which makes
        // onEnteringComposition return null.
        val activityNode = root.getChild(activityId) as? ScreenNode ?: return null
        val viewParentsIds = extractViewParentIds(view)
        // Slot i holds a screen whose view matches the i-th ancestor, so the first non-null slot
        // is the nearest match; for example, matches at ancestors 3 and 1 pick slot 1.
        val potentialParents = arrayOfNulls<ScreenNode>(5)
        // A screen is stored at the index of the ancestor hash equal to its viewHashCode, and a
        // later screen with the same index overwrites an earlier one.
        ScreenNode.NodeTraversal.traverse(activityNode, { screen: Screen -> screen is ActivityScreen }) { examination: Screen ->
            (examination as? ActivityScreen)?.let { screen ->
                viewParentsIds.indexOf(screen.viewHashCode)
                    .takeIf { it != -1 }
                    ?.let { index -> potentialParents[index] = screen }
            }
        }
        return potentialParents.filterNotNull().firstOrNull() ?: activityNode
    }

    // Hash codes of up to five ancestors, nearest first; -2 marks a missing ancestor.
    private fun extractViewParentIds(view: View?): IntArray {
        val ids = IntArray(5) { -2 }
        // A null view, or a view with no parent, leaves all five slots unset, so findParent falls
        // back to the activity node.
        var parent: ViewParent = view?.parent ?: return ids
        ids[0] = parent.hashCode()
        for (i in 1 until 5) {
            // The walk stops at the top of the hierarchy and leaves the remaining slots unset;
            // ancestors beyond the fifth are never checked.
            parent = parent.parent ?: break
            ids[i] = parent.hashCode()
        }
        return ids
    }
}
