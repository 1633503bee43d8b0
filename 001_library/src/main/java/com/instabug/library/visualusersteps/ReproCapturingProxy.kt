package com.instabug.library.visualusersteps

/**
 * Capturing that products switch on and off with their repro configurations.
 */
interface ReproCapturingProxy {
    fun evaluate(configurations: ReproConfigurationsProvider)
}
