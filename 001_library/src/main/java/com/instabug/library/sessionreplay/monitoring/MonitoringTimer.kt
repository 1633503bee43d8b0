package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.util.TimeUtils

/**
 * The clock that stamps collected monitoring data.
 */
internal class MonitoringTimer {
    fun currentTimeMillis(): Long = TimeUtils.currentTimeMillis()
}
