package com.instabug.library.apmokhttplogger.model;

import com.instabug.apm.model.DefaultAPMNetworkLog;

import java.util.concurrent.TimeUnit;

public final class DefaultTimedNetworkLog extends DefaultAPMNetworkLog implements OkHttpApmNetworkLog {

    private long minTime;
    private long maxTime;
    private Long startTime;
    private long totalDuration;

    public long getMinTime() {
        return minTime;
    }

    @Override
    public void setMinTime(long minTime) {
        // Zero counts as unset, so the first positive value is taken as is; after that only a
        // smaller positive one replaces it.
        if (minTime > 0 && (this.minTime <= 0 || minTime < this.minTime)) {
            this.minTime = minTime;
        }
    }

    public long getMaxTime() {
        return maxTime;
    }

    @Override
    public void setMaxTime(long maxTime) {
        // Keeps the largest value seen; starts at zero, so the first positive call always wins.
        this.maxTime = Math.max(this.maxTime, maxTime);
    }

    public Long getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Long startTime) {
        // A missing or zero start time never replaces a real one.
        if (startTime == null || startTime <= 0) return;
        if (this.startTime != null && this.startTime > 0) {
            startTime = Math.min(this.startTime, startTime);
        }
        this.startTime = startTime;
    }

    public long getTotalDuration() {
        // Bounds are in nanoseconds, e.g. 3,000,000 apart gives 3 ms; an explicitly set duration
        // wins if larger.
        return Math.max(
                TimeUnit.NANOSECONDS.toMillis(getMaxTime() - getMinTime()),
                totalDuration
        );
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }
}
