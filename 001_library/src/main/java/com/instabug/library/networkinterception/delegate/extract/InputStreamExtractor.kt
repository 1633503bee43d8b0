/*
 * Reads nothing itself. It returns the factory's wrapper around the body, and that wrapper decides
 * when captured text reaches onBodyReady.
 */
package com.instabug.library.networkinterception.delegate.extract

import com.instabug.library.factory.ParameterizedFactory
import java.io.InputStream

internal class InputStreamExtractor(
    private val streamWrapperFactory: ParameterizedFactory<InputStreamWrapperParams, InputStream>
) : BodyExtractor<InputStream> {

    override fun extract(body: InputStream, onBodyReady: (String?, Long?) -> Unit) =
        streamWrapperFactory.create(
            InputStreamWrapperParams(
                delegateStream = body,
                onBodyReady = onBodyReady
            )
        )
}
