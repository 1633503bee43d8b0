package com.instabug.library.util.extenstions

/**
 * Returns the [Boolean] object as an [int]. [true] returns 1, [false] returns 0, [null] returns -1.
 */
fun Boolean?.asInt(): Int = when (this) {
    true -> 1
    false -> 0
    // Null maps to -1 so it stays distinct from both true and false.
    null -> -1
}
