/*
 * Adds setters that let a network log collect its earliest and latest timestamps;
 * DefaultTimedNetworkLog reads their difference as nanoseconds.
 */
package com.instabug.library.apmokhttplogger.model;

import com.instabug.apm.model.APMNetworkLog;

public interface OkHttpApmNetworkLog extends APMNetworkLog {
    /**
     * DefaultTimedNetworkLog ignores zero or negative values here and keeps the smallest positive
     * one.
     */
    void setMinTime(long time);

    void setMaxTime(long time);
}
