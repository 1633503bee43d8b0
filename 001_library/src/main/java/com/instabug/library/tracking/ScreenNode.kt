/*
 * A container of screens keyed by id, with a breadth-first walk over such containers.
 */
package com.instabug.library.tracking

import java.util.LinkedList

internal interface ScreenNode {
    val children: List<Screen>
    fun addChild(child: Screen)
    fun getChild(childId: Int): Screen?
    fun removeChild(childId: Int)

    object NodeTraversal {
        // The walk starts at the node itself if it is a Screen that matches; otherwise it starts
        // at its matching children. A child is queued only if it matches, so a screen that fails
        // the test hides its whole subtree.
        fun traverse(
            startNode: ScreenNode,
            criteria: (Screen) -> Boolean,
            action: (Screen) -> Unit
        ) {
            val queue = LinkedList<Screen>(
                (startNode as? Screen)
                    ?.takeIf(criteria)
                    ?.let(::listOf)
                    ?: startNode.children.filter(criteria)
            )

            while (queue.isNotEmpty()) {
                val node = queue.pop()
                action(node)
                if (node is ScreenNode) {
                    queue += node.children.filter(criteria)
                }
            }
        }
    }
}
