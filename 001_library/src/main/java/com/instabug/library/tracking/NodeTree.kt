/*
 * A root screen container that hands all child storage to a ScreenChildren instance.
 */
package com.instabug.library.tracking

internal class NodeTree : ScreenNode {
    private val container = ScreenChildren()
    override val children: List<Screen> get() = container.children

    override fun addChild(child: Screen) = container.addChild(child)

    override fun getChild(childId: Int): Screen? = container.getChild(childId)

    override fun removeChild(childId: Int) = container.removeChild(childId)
}
