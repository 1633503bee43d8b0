/*
 * Declares the store that keeps APM network logs keyed by OkHttp Call. createNetworkLog opens a
 * log, findNetworkLog looks it up, and getExternalTraceHeaders supplies trace headers to add to
 * the outgoing request. end closes the log, with an optional failure.
 */
package com.instabug.library.apm_network_log_repository;

import java.util.List;

import com.instabug.library.apmokhttplogger.model.OkHttpApmNetworkLog;

import okhttp3.Call;

public interface NetworkLogRepository {

    OkHttpApmNetworkLog createNetworkLog(Call call);

    void end(Call call, Exception exception);

    OkHttpApmNetworkLog findNetworkLog(Call call);

    List getExternalTraceHeaders(Call call, String capturedTraceparent);

    abstract class DefaultImpls {
        /**
         * Bit 2 of mask marks the exception argument as omitted, so end is called with a null
         * exception. Any non-null obj throws instead of calling end.
         */
        public static void end$default(NetworkLogRepository networkLogRepository, Call call, Exception exc, int mask, Object obj) {
            if (obj == null) {
                if ((mask & 2) != 0) {
                    exc = null;
                }
                networkLogRepository.end(call, exc);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: end");
        }
    }
}
