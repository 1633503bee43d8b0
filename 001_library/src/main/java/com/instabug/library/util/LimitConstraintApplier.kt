package com.instabug.library.util

/**
 * Adjusts a count limit to the constraints in force.
 */
internal fun interface LimitConstraintApplier {
    fun applyConstraints(limit: Int): Int
}
