package com.instabug.library.sessionreplay.configurations

/**
 * The limits and log types that decide what a session may store.
 */
internal interface SessionReplayConfigurations {
    fun isInstabugLogsEnabled(): Boolean
    fun isReproStepsEnabled(): Boolean
    fun isUserStepsEnabled(): Boolean
    fun isNetworkLogsEnabled(): Boolean
    fun isReproScreenshotsEnabled(): Boolean
    fun getMaxLogsSizeMB(): Float
    fun getMaxScreenshotsSizeMB(): Float
    fun getMaxAggregateSizeMB(): Float
    fun getCoolDownDurationSeconds(): Long
    fun getCoolDownLogsLimit(): Int
}
