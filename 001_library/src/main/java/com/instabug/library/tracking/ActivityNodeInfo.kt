/*
 * Holds mutable Screen state. Activation stamps the time and sets the active flag, deactivation
 * clears only the flag, and user definition stamps its own time.
 */
package com.instabug.library.tracking

import com.instabug.library.util.TimeUtils

internal class ActivityNodeInfo(
    private val id: Int,
    private val simpleName: String,
    private val fullName: String,
) : Screen {
    private var active: Boolean = false
    /**
     * Always true, since no method changes it.
     */
    private val visible: Boolean = true
    /**
     * Stays at -1 until activate or the setter assigns a value; userDefinitionTime follows the
     * same rule.
     */
    private var activationTime: Long = -1L
    private var userDefinitionTime: Long = -1L

    override fun getId(): Int = id
    override fun getSimpleName(): String = simpleName
    override fun getFullName(): String = fullName
    override fun isActive(): Boolean = active
    fun setActive(active: Boolean) {
        this.active = active
    }
    override fun isVisible(): Boolean = visible
    override fun getActivationTime(): Long = activationTime
    fun setActivationTime(activationTime: Long) {
        this.activationTime = activationTime
    }

    override fun getUserDefinitionTime(): Long = userDefinitionTime
    fun setUserDefinitionTime(userDefinitionTime: Long) {
        this.userDefinitionTime = userDefinitionTime
    }

    override fun activate() {
        activationTime = TimeUtils.nanoTime()
        active = true
    }

    /**
     * activationTime is kept, so the last activation time can still be read after deactivation.
     */
    override fun deactivate() {
        active = false
    }

    override fun defineByUser() {
        userDefinitionTime = TimeUtils.nanoTime()
    }
}
