/*
 * Keeps analytics in memory and sends all file work to the executor under the same KEY. persist
 * only replaces the pending JSON and arms at most one delayed flush. read blocks its caller until
 * its own flush and its file reads have run. delete and retain also drop pending entries, so those
 * entries are not written later.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.util.ScheduledExecutorWrapper
import com.instabug.library.util.extenstions.runOrLogAndReport
import com.instabug.library.util.threading.OrderedExecutorService
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Writes each session's latest analytics to `<id>.json` in the monitoring directory, at most once
 * per [PERSIST_DELAY_MS] however often they change; reads write what is pending first.
 */
internal class SchedulerMonitor(
    private val executor: OrderedExecutorService,
    private val scheduler: ScheduledExecutorWrapper,
    private val entry: MonitoringConfig.Entry
) : MonitoringService {

    /**
     * Holds the latest JSON not yet written for each session. A newer persist replaces the older
     * entry, so only the last state in a delay window is written.
     */
    private val pending = ConcurrentHashMap<String, JSONObject>()
    private val scheduled = AtomicBoolean(false)

    override fun persist(analytics: AnalyticsState) {
        pending[analytics.sessionId] = analytics.toJson()
        // For example, three persists within 500 ms schedule a single flush, which writes each
        // session's latest JSON.
        if (scheduled.compareAndSet(false, true)) {
            scheduler.schedule(PERSIST_DELAY_MS) { executor.execute(KEY) { flush() } }
        }
    }

    /**
     * get() blocks the calling thread until the submitted task has run.
     */
    override fun read(sessionsIds: List<String>): Map<String, JSONObject> = executor.submit(KEY) {
        flush()
        // Missing files and unreadable contents are skipped, so the map holds only ids whose files
        // parse.
        sessionsIds.mapNotNull { id ->
            fileOf(id)?.takeIf { it.exists() }?.let { file -> runCatching { id to JSONObject(file.readText()) }.getOrNull() }
        }.toMap()
    }.get()

    override fun delete(sessionsIds: List<String>) = executor.execute(KEY) {
        // Dropping the pending entry keeps a later flush from writing the file again after it is
        // deleted.
        sessionsIds.forEach { id -> pending.remove(id); fileOf(id)?.delete() }
    }

    override fun retain(sessionsIds: Set<String>) {
        // Pending entries are pruned at once on the caller's thread, before the file deletion is
        // queued.
        pending.keys.retainAll(sessionsIds)
        executor.execute(KEY) {
            // Names are compared without ".json", so abc.json is kept when "abc" is in the set. An
            // empty set deletes every file in the folder.
            entry.directory?.listFiles()?.filter { it.name.removeSuffix(".json") !in sessionsIds }?.forEach { it.delete() }
        }
    }

    private fun flush() {
        // Cleared before writing, so a persist that arrives during this flush arms a new one.
        scheduled.set(false)
        runCatching {
            pending.keys.forEach { id ->
                val json = pending.remove(id) ?: return@forEach
                // Creates the folder on the first write.
                fileOf(id)?.apply { parentFile?.mkdirs() }?.writeText(json.toString())
            }
        }.runOrLogAndReport("Failure while persisting SR monitoring analytics", tag = "IBG-SR")
    }

    private fun fileOf(sessionId: String): File? = entry.directory?.let { File(it, "$sessionId.json") }

    private companion object {
        const val KEY = "SR-monitoring"
        /**
         * The delay from the first pending persist to its flush.
         */
        const val PERSIST_DELAY_MS = 500L
    }
}
