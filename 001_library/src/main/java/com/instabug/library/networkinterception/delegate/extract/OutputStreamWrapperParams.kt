/*
 * Bundles the destination stream to wrap with the callback for captured text.
 */
package com.instabug.library.networkinterception.delegate.extract

import java.io.OutputStream

internal class OutputStreamWrapperParams(
    val delegateStream: OutputStream,
    val onBodyReady: (String?, Long?) -> Unit
)
