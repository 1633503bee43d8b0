/*
 * Extends the network log contract with setters for nanosecond start and end times.
 */
package com.instabug.library.apmokhttplogger.model

import com.instabug.apm.model.APMNetworkLog

interface OkHttpAPMNetworkLog : APMNetworkLog {
    fun setStartTimeNanos(startTimeNanos: Long)
    fun setEndTimeNanos(endTimeNanos: Long)
}
