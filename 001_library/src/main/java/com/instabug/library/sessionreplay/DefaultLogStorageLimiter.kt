/*
 * Decides whether a session log or screenshot may be stored, returning an int code where 32 lets
 * storage go ahead. Each check runs in a fixed order: started and type enabled, then the aggregate
 * byte budget, then the per-kind byte budget, then a log-count cooldown for logs or a bitmap check
 * for screenshots. start must run first, since until then every request gets 64. Callers feed
 * stored sizes back through onLogStored and onScreenshotStored, and the later checks compare those
 * running totals against the configured limits.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.sessionreplay.configurations.SessionReplayConfigurations
import com.instabug.library.sessionreplay.model.ScreenshotLog
import com.instabug.library.sessionreplay.model.SessionLog
import com.instabug.library.util.TimeUtils
import com.instabug.library.util.extenstions.logVerbose
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/**
 * DefaultLogStorageLimiter is a class that is responsible for checking if the session logs/screenshots
 * should be allowed to get stored or not based on the session replay configurations
 */
internal open class DefaultLogStorageLimiter(
    private val configurations: SessionReplayConfigurations
) : LogStorageLimiter {
    private var logsSize = 0L
    private var screenshotsSize = 0L
    private var aggregateSize = 0L
    private var cooldownLogCount = 0
    /**
     * Holds -1 until start sets it to the current time, which begins the first cooldown window.
     */
    private var lastCooldownResetTime = -1L
    private var started = false

    override fun start(aggregateSize: Future<Long?>) {
        lastCooldownResetTime = TimeUtils.currentTimeMillis()
        cooldownLogCount = 0
        logsSize = 0
        screenshotsSize = 0
        // get() blocks until the future completes. A null result keeps the previous aggregateSize
        // instead of resetting it, and the byte count is logged in whole megabytes either way.
        aggregateSize.get()?.let { this.aggregateSize = it }.also {
            "== Aggregate bytes count -> ${this.aggregateSize / (1024 * 1024)}MB(s)".logVerbose("IBG-SR")
        }
        started = true
    }

    override fun stop() {
        started = false
    }

    /**
     * Only stored logs add to the cooldown count. Stored screenshots add bytes but never move the
     * cooldown.
     */
    override fun onLogStored(bytesCount: Int) {
        cooldownLogCount++
        logsSize += bytesCount
    }

    override fun onScreenshotStored(bytesCount: Long) {
        screenshotsSize += bytesCount
    }

    override fun getLogStoreStatus(log: SessionLog): Int {
        return when {
            // The first matching branch wins, so a disabled type gives 64 even when a size limit
            // is also exceeded. The cooldown check, which can reset state, runs only after both
            // size checks pass.
            !started || !isLogTypeEnabled(log) -> 64
            isAggregateSizeExceeded() -> 129
            isLogsSizeExceeded() -> 130
            isCooldownActiveAfterCheck() -> 131
            else -> 32
        }
    }

    override fun getScreenshotStoreStatus(log: ScreenshotLog): Int {
        return when {
            !started || !isScreenshotEnabled(log) -> 64
            isAggregateSizeExceeded() -> 129
            isScreenshotsSizeExceeded() -> 130
            // A missing bitmap is checked only after the size limits, so an over-budget screenshot
            // gives 129 or 130 rather than 256.
            log.getBitmap() == null -> 256
            else -> 32
        }
    }

    /**
     * For example, with a 10 s cooldown and a limit of 50, the 50th log stored inside one window
     * blocks further logs. Once 10 s have passed since the last reset, the count returns to 0 and
     * logs are allowed again.
     */
    private fun isCooldownActiveAfterCheck(): Boolean {

        if (isCooldownExpired()) {
            resetCooldown()
        }

        return isCooldownActive()
    }

    private fun isCooldownExpired(): Boolean {
        // The >= means the exact boundary counts as expired. With a zero duration, every check
        // resets the count, so logs are blocked only if the limit is 0 or below.
        return TimeUtils.currentTimeMillis() - lastCooldownResetTime >= TimeUnit.SECONDS.toMillis(
            configurations.getCoolDownDurationSeconds()
        )
    }

    private fun resetCooldown() {
        lastCooldownResetTime = TimeUtils.currentTimeMillis()
        cooldownLogCount = 0
    }

    private fun isCooldownActive(): Boolean {
        return (cooldownLogCount >= configurations.getCoolDownLogsLimit())
            .also {
                if (it) {
                    "Logs/Screenshots storing is on cool down".logVerbose("IBG-SR")
                }
            }
    }

    /**
     * Any log type not listed here is treated as disabled and gets 64.
     */
    private fun isLogTypeEnabled(log: SessionLog): Boolean = when (log.logType) {
        "IBG_LOG" -> {
            configurations.isInstabugLogsEnabled()
        }

        "SCREENSHOT" -> {
            configurations.isReproStepsEnabled()
        }

        "USER_STEP" -> {
            configurations.isUserStepsEnabled()
        }

        "NETWORK_LOG" -> {
            configurations.isNetworkLogsEnabled()
        }

        else -> false
    }

    /**
     * A screenshot passes only when its log type is SCREENSHOT, and it is gated by a different
     * setting than SCREENSHOT-type logs.
     */
    private fun isScreenshotEnabled(log: SessionLog): Boolean {
        return log.logType == "SCREENSHOT" && configurations.isReproScreenshotsEnabled()
    }

    /**
     * Reaching the limit exactly already blocks further logs.
     */
    private fun isLogsSizeExceeded(): Boolean {
        return (logsSize >= megabytesToBytes(configurations.getMaxLogsSizeMB()))
            .also {
                if (it) {
                    "Logs storing blocked (Max logs/session size reached)".logVerbose("IBG-SR")
                }
            }
    }

    private fun isScreenshotsSizeExceeded(): Boolean {
        return (screenshotsSize >= megabytesToBytes(configurations.getMaxScreenshotsSizeMB()))
            .also {
                if (it) {
                    "Screenshots storing blocked (Max screenshots/session size reached)".logVerbose("IBG-SR")
                }
            }
    }

    private fun isAggregateSizeExceeded(): Boolean {
        return (aggregateSize >= megabytesToBytes(configurations.getMaxAggregateSizeMB()))
            .also {
                if (it) {
                    "Logs/Screenshots storing blocked (Max aggregate reached)".logVerbose("IBG-SR")
                }
            }
    }

    /**
     * For example, 1.5 MB gives 1536 KB and then 1,572,864 bytes. The ceil rounds any fractional
     * byte left by Float arithmetic up.
     */
    private fun megabytesToBytes(
        sizeInMB: Float
    ): Long {
        val kb = sizeInMB * 1024
        val b = kb * 1024
        return ceil(b).toLong()
    }
}
