/*
 * Accumulates a network call's timing from events that may arrive in any order, widening the start
 * and end window as values come in. The total duration reported is the larger of the measured
 * nanosecond window and an explicitly set duration.
 */
package com.instabug.library.apmokhttplogger.model

import com.instabug.apm.model.DefaultAPMNetworkLog
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class OkHttpAPMNetworkLogImpl : DefaultAPMNetworkLog(), OkHttpAPMNetworkLog {
    /**
     * A value of zero means unset; getTotalDuration combines both nanosecond fields.
     */
    private var startTimeNanos: Long = 0
    private var endTimeNanos: Long = 0
    private var startTime: Long? = null
    private var totalDuration: Long = 0
    fun getStartTimeNanos(): Long {
        return startTimeNanos
    }

    /**
     * A stored value of zero or below counts as unset, so the next call replaces it instead of
     * taking the minimum.
     */
    override fun setStartTimeNanos(startTimeNanos: Long) {
        // Events may report in any order; keep the earliest start time once one is set.
        this.startTimeNanos = if (this.startTimeNanos > 0) {
            min(this.startTimeNanos, startTimeNanos)
        } else {
            startTimeNanos
        }
    }

    fun getEndTimeNanos(): Long {
        return endTimeNanos
    }

    /**
     * Keeps the latest end seen; because the field starts at 0, the first positive value always
     * replaces it.
     */
    override fun setEndTimeNanos(endTimeNanos: Long) {
        this.endTimeNanos = max(this.endTimeNanos, endTimeNanos)
    }

    fun getStartTime(): Long? {
        return startTime
    }

    /**
     * A null argument clears any stored start time instead of being ignored.
     */
    override fun setStartTime(startTime: Long?) {
        var localStartTime = startTime
        // Events may report in any order; keep the earliest start time once one is set.
        if (this.startTime != null && localStartTime != null && this.startTime!! > 0) {
            localStartTime = min(this.startTime!!, localStartTime)
        }
        this.startTime = localStartTime
    }

    /**
     * Example: a start of 1_000_000 ns and an end of 6_500_000 ns give 5 ms, since toMillis
     * truncates; if setTotalDuration stored 7, then 7 is returned.
     */
    fun getTotalDuration(): Long {
        return max(
            TimeUnit.NANOSECONDS.toMillis(getEndTimeNanos() - getStartTimeNanos()), totalDuration
        )
    }

    fun setTotalDuration(totalDuration: Long) {
        this.totalDuration = totalDuration
    }
}
