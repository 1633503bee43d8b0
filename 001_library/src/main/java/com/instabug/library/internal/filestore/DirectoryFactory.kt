/*
 * Supplies a directory, or null; invoke is marked for worker threads.
 */
package com.instabug.library.internal.filestore

import androidx.annotation.WorkerThread

internal fun interface DirectoryFactory<out Out : Directory> {

    @WorkerThread
    fun invoke(): Out?
}
