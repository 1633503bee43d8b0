/*
 * Contract for copying data into an OWNER receiver from a FROM source.
 */
package com.instabug.library.fill

interface Filler<OWNER, FROM> {
    fun OWNER.fill(from: FROM)
}
