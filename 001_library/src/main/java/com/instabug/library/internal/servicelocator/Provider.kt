/*
 * Supplies a value of T each time it is called; a lambda can implement it.
 */
package com.instabug.library.internal.servicelocator

fun interface Provider<out T> {
    operator fun invoke(): T
}
