/*
 * Wraps a Screen and forwards its identity, state and timing to it, while keeping a replaceable
 * link to a parent node.
 */
package com.instabug.library.tracking

internal class ComposeNode(val delegate: Screen, var parent: ScreenNode?                           ) : Screen {

    override fun getId(): Int = delegate.id
    override fun getSimpleName(): String = delegate.simpleName
    override fun getFullName(): String = delegate.fullName
    override fun isActive(): Boolean = delegate.isActive
    override fun isVisible(): Boolean = delegate.isVisible
    override fun getActivationTime(): Long = delegate.activationTime
    override fun getUserDefinitionTime(): Long = delegate.userDefinitionTime

    override fun deactivate(): Unit = delegate.deactivate()

    override fun defineByUser(): Unit = delegate.defineByUser()

    /**
     * An inactive parent Screen is activated first, and a ComposeNode parent repeats this further
     * up. A parent that is already active is left untouched.
     */
    override fun activate() {
        activateParent()
        delegate.activate()
    }

    private fun activateParent() = (parent as? Screen)?.takeIf { !it.isActive }?.activate()

    /**
     * Clearing the link stops later activations from reaching the parent.
     */
    fun clean() {
        parent = null
    }

    object Factory {
        /**
         * The node is backed by an ActivityNodeInfo that uses the simple name for both its names.
         */
        fun create(id: Int, simpleName: String, parent: ScreenNode) =
            ComposeNode(ActivityNodeInfo(id, simpleName, simpleName), parent)
    }
}
