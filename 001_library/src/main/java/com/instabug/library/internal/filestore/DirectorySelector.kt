/*
 * Picks a directory inside the input one, or null when there is none.
 */
package com.instabug.library.internal.filestore

internal fun interface DirectorySelector<in In : Directory, out Out : Directory> : FileOperation<In, Out?>
