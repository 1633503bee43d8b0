/*
 * Stores screens in a map keyed by id, so adding a screen with an existing id replaces the earlier
 * one.
 */
package com.instabug.library.tracking

internal class ScreenChildren : ScreenNode {

    private val _children = mutableMapOf<Int, Screen>()

    /**
     * Each read returns a new list copied from the map's values, in insertion order.
     */
    override val children: List<Screen> get() = _children.values.toList()

    override fun addChild(child: Screen) {
        _children[child.id] = child
    }

    override fun getChild(childId: Int): Screen? = _children[childId]

    override fun removeChild(childId: Int) {
        _children.remove(childId)
    }
}
