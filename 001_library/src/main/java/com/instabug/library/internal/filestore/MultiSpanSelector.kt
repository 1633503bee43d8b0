/*
 * Picks several span directories; MultiSpanOperation drops the null entries.
 */
package com.instabug.library.internal.filestore

internal fun interface MultiSpanSelector<In : SpanDirectory, Out : Directory> : FileOperation<In, List<Out?>>
