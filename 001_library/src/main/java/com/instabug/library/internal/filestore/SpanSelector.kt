package com.instabug.library.internal.filestore

/**
 * specialized version of the [DirectorySelector] to be used to select spanDirectories
 *
 * @param SpanDir the type of the [Directory] span being selected
 */
internal fun interface SpanSelector<In : SpanDirectory, SpanDir : Directory> : DirectorySelector<In, SpanDir>
