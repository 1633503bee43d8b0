/* Stand-in for the vendor's separate APM SDK (com.instabug.apm), not served: the time of one event, taken when made. */
package com.instabug.apm.model

import java.util.concurrent.TimeUnit

class EventTimeMetricCapture {
    /** Wall clock, in microseconds since the epoch. */
    val timeStampMicro: Long = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis())

    /** Monotonic clock, in nanoseconds. */
    val nanoTime: Long = System.nanoTime()

    /** The monotonic clock in microseconds, for durations. */
    val microTime: Long = TimeUnit.NANOSECONDS.toMicros(nanoTime)
}
