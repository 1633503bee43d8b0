/*
 * Converts one value of From into a To; a lambda can implement it.
 */
package com.instabug.library.map

fun interface Mapper<in From, out To> {
    fun map(from: From): To
}
