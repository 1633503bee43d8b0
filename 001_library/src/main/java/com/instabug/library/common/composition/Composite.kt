package com.instabug.library.common.composition

/**
 * Composition represents a structure where a component may contain a collection of child components, allowing for hierarchical
 * or recursive structures. This pattern is often used to build complex structures out of simpler, self-similar components.
 */
internal interface Composite<T> {
    /**
     * Retrieves the next child in the hierarchical structure, if one exists.
     *
     * This function allows traversal through a nested structure and is implemented by
     * types that support hierarchical data.
     *
     * @return The next child if available, otherwise `null`.
     */
    fun child(): T?
}
