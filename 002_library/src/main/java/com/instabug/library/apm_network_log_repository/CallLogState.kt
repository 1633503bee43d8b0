/*
 * Holds one call's network log, a count of callers still using it, and an optional exception.
 */
package com.instabug.library.apm_network_log_repository

import com.instabug.library.apmokhttplogger.model.OkHttpApmNetworkLogWrapper

internal class CallLogState(val networkLog: OkHttpApmNetworkLogWrapper, var count: Int) {
    var exception: Exception? = null
}
