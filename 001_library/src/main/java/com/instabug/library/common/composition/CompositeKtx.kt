package com.instabug.library.common.composition

/**
 * Traverses this item and its chain of children (see [nextChild]), checking each one against [condition].
 *
 * @param condition A lambda that takes an item and returns `true` if the condition is met, otherwise `false`.
 * @return `true` as soon as an item satisfies the condition, `false` if no such item is found.
 */
internal inline fun Composite<*>.any(condition: (Any?) -> Boolean): Boolean {
    // Starts with the receiver itself, so the root is tested before any child.
    var currentItem: Any? = this
    while (currentItem != null) {
        if (currentItem.validate(condition)) return true
        // A non-Composite item has no next child, so the walk ends right after testing it; a null
        // child() ends it too, with false if nothing matched.
        currentItem = currentItem.nextChild()
    }
    return false
}

/**
 * Checks if this value is non-null and passes a specific condition.
 *
 * @param condition A function that evaluates the value and returns `true` if it meets the condition.
 * @return `true` if the value is non-null and the condition is met, `false` otherwise.
 */
internal inline fun <T> T?.validate(condition: (T?) -> Boolean): Boolean = this
    ?.takeIf(condition) != null

/**
 * Retrieves the next child in the hierarchical structure, if available.
 *
 * This function is meant for types implementing the `Composite` interface, allowing
 * traversal through nested data structures. If this object is of type `Composite`,
 * it calls the `child()` method to return the next child. Otherwise, it returns `null`.
 *
 * @return The child object if available, otherwise `null`.
 */
internal fun <T : Any> T.nextChild(): T? = when (this) {
    is Composite<*> -> this.child() as? T

    else -> null
}
