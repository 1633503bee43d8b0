package com.instabug.library.sessionreplay.monitoring

import android.content.Context
import java.io.File

internal object MonitoringConfig {
    /**
     * Where the monitoring analytics live: a folder in the directory that [directoryGetter] gives
     * for the SDK's context.
     */
    class Entry(
        private val contextGetter: () -> Context?,
        private val directoryGetter: (Context) -> File?
    ) {
        val directory: File?
            get() = contextGetter()?.let(directoryGetter)?.let { File(it, "sr-monitoring") }
    }
}
