package com.instabug.library.logscollection

/**
 * Takes the logs that a feature collects.
 */
internal fun interface LogsCollectable<in T> {
    operator fun invoke(log: T)
}
