/*
 * A single callable step mapping one non-null input to an output.
 */
package com.instabug.library.internal.filestore

internal fun interface FileOperation<in Input : Any, out Output> {

    operator fun invoke(input: Input): Output
}
