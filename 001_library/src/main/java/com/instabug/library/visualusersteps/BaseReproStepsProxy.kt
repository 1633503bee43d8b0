/*
 * Keeps each product's last verdict in a concurrent map keyed by the configuration's auth id.
 * evaluate replaces that product's entry and then resets the captor. The proxy counts as enabled
 * while any entry is true. Subclasses supply the check, the reset and how jobs run.
 */
package com.instabug.library.visualusersteps

import java.util.concurrent.ConcurrentHashMap

/**
 * Enabled while the last configuration of any product passes [enabledCheck].
 */
internal abstract class BaseReproStepsProxy : ReproCapturingProxy {

    private val productsStates: MutableMap<Int, Boolean> = ConcurrentHashMap()

    abstract val enabledCheck: (ReproConfigurationsProvider) -> Boolean

    open fun isEnabled(): Boolean = productsStates.containsValue(true)

    override fun evaluate(configurations: ReproConfigurationsProvider) {
        productsStates[configurations.reproProxyAuthId] = enabledCheck(configurations)
        resetCaptor()
    }

    abstract fun resetCaptor()

    abstract fun runOnExecutor(job: () -> Unit)

    abstract fun submitAndGet(job: () -> Any?): Any?
}
