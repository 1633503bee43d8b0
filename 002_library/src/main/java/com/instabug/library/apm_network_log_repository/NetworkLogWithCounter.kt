package com.instabug.library.apm_network_log_repository

import com.instabug.library.apmokhttplogger.model.OkHttpAPMNetworkLogWrapper

/**
 * model representing a networkLog and number of its active callers count
 */
internal class NetworkLogWithCounter(
    val networkLog: OkHttpAPMNetworkLogWrapper,
    var count: Int,
)
