/*
 * Builds a CapturingInputStream for each params object. Reading the returned stream copies bytes
 * into the new LimitedBodyStream, and closing it reports them through the params' callback. The
 * maximum allowed body size is read from the configuration on every create call.
 */
package com.instabug.library.networkinterception.delegate.extract

import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.delegate.Utf8CodePointEvaluator
import java.io.InputStream

/**
 * Each stream gets its own LimitedBodyStream limited to plainTextSampleSize, with its own
 * Utf8CodePointEvaluator, so its UTF-8 check starts fresh.
 */
internal class InputStreamWrapperFactory(
    private val configurations: IBGNetworkInterceptionConfigurationProvider,
    private val plainTextSampleSize: Int
) : ParameterizedFactory<InputStreamWrapperParams, InputStream> {

    override fun create(type: InputStreamWrapperParams): InputStream {
        return CapturingInputStream(
            delegate = type.delegateStream,
            plainTextOutputStream = LimitedBodyStream(
                sampleSizeBytes = plainTextSampleSize,
                maxAllowedSizeBytes = configurations.v2MaxAllowedBodySizeBytes,
                utf8CodePointEvaluator = Utf8CodePointEvaluator()
            ),
            onBodyReady = type.onBodyReady
        )
    }
}
