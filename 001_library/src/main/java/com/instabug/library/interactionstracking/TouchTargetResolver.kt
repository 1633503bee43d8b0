/*
 * Finds the node that a touch at (x, y) hit and the gesture to record for it. resolveNode recurses
 * into containers and prefers a matching child over the container itself. resolveGestureTarget
 * maps FLING to SCROLL or SWIPE, while other gestures keep their name on tappable nodes.
 */
package com.instabug.library.interactionstracking

import android.view.View

/**
 * Resolves the touched node and its gesture type for a touch at (x, y) within a root view's
 * hierarchy.
 */
internal class TouchTargetResolver(
    private val rootTransformer: () -> UINodeTransformer<View>,
) : TouchTargetFinder {

    private fun resolveNode(
        nodeUnderTest: IBGUINode,
        x: Float,
        y: Float,
        gestureType: String,
    ): Pair<IBGUINode, String>? {
        if (!nodeUnderTest.isValidTouchTarget(x, y)) {
            return null
        }

        if (!nodeUnderTest.isAContainer()) {
            return resolveGestureTarget(nodeUnderTest, gestureType)
        }

        var target: Pair<IBGUINode, String>? = null
        var noMatchYet = true
        var maxZOrder = 0f

        // Children are visited from last to first; after the first match,
        // another child only wins with a higher z-order.
        var n = nodeUnderTest.getChildCount() - 1
        while (n >= 0) {
            val child = nodeUnderTest.getChildAt(n)
            // Example: children with z-orders 2, 5, 1 are visited from last to first. z 1 matches,
            // then z 5 is higher and also matches, then z 2 is skipped. A child with an equal
            // z-order never replaces an earlier match.
            if (child != null && (noMatchYet || child.getZOrder() > maxZOrder)) {
                val resolved = resolveNode(child, x, y, gestureType)
                if (resolved != null) {
                    maxZOrder = child.getZOrder()
                    noMatchYet = false
                    target = resolved
                }
            }
            n--
        }

        // If no child matches, the container itself is tried, so a fling over rows that cannot
        // scroll can still resolve to the scrolling list.
        return target ?: resolveGestureTarget(nodeUnderTest, gestureType)
    }

    private fun resolveGestureTarget(node: IBGUINode, gestureType: String): Pair<IBGUINode, String>? {
        return if (gestureType == "FLING") {
            resolveFlingTarget(node)
        } else if (node.isValidTappableTarget()) {
            node to gestureType
        } else {
            null
        }
    }

    /**
     * Scrollable is checked first, so a node that is both scrollable and swipeable reports SCROLL.
     */
    private fun resolveFlingTarget(nodeUnderTest: IBGUINode): Pair<IBGUINode, String>? = when {
        nodeUnderTest.isScrollable() -> nodeUnderTest to "SCROLL"
        nodeUnderTest.isSwipeable() -> nodeUnderTest to "SWIPE"
        else -> null
    }

    override fun findTouchTarget(
        rootView: View,
        x: Float,
        y: Float,
        gestureType: String,
    ): Pair<IBGUINode, String>? = resolveNode(rootTransformer().transform(rootView), x, y, gestureType)
}
