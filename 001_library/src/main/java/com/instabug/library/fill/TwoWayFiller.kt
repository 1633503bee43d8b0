/*
 * Contract for copying data either way between a P1 and a P2.
 */
package com.instabug.library.fill

interface TwoWayFiller<P1, P2> {
    fun P2.applyFrom1(from: P1)
    fun P1.applyFrom2(from: P2)
}
