/*
 * Wraps a network log, by default a DefaultTimedNetworkLog, hands it to the APMNetworkLogWrapper
 * base, and forwards the min and max time setters to that same instance.
 */
package com.instabug.library.apmokhttplogger.model

import com.instabug.apm.networkinterception.APMNetworkLogWrapper

class OkHttpApmNetworkLogWrapper(
        private val okHttpApmNetworkLog: OkHttpApmNetworkLog = DefaultTimedNetworkLog()
) : APMNetworkLogWrapper(okHttpApmNetworkLog), OkHttpApmNetworkLog {

    override fun setMinTime(time: Long) {
        okHttpApmNetworkLog.setMinTime(time)
    }

    override fun setMaxTime(time: Long) {
        okHttpApmNetworkLog.setMaxTime(time)
    }
}
