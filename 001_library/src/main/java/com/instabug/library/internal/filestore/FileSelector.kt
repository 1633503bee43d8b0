package com.instabug.library.internal.filestore

import java.io.File

/**
 * The file selector strategy to be used in case multiple possible files should be selected. It will be used to
 * determine which one would actually be used in the operation
 */
internal fun interface FileSelector<T : Directory> : FileOperation<T, File?>
