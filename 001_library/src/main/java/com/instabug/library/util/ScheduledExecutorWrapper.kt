package com.instabug.library.util

import com.instabug.library.util.extenstions.runOrLogAndReport
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs tasks after a delay; a failing task is logged and reported.
 */
class ScheduledExecutorWrapper(private val executor: ScheduledExecutorService) {
    fun schedule(delayMillis: Long, task: () -> Unit) {
        executor.schedule({ runCatching(task).runOrLogAndReport("Scheduled task failed") }, delayMillis, TimeUnit.MILLISECONDS)
    }
}
