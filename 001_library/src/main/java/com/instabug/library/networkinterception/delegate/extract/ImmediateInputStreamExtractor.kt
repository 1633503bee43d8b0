/*
 * Reads the whole body eagerly inside use, so the body is closed when extract returns, and extract
 * always returns null. The result reaches the caller only through onBodyReady. Sizes come from
 * available(), so they depend on how much the stream reports as readable. A body within the limit
 * is sampled first: if plainTextValidator accepts the sample, the rest is read and reported as
 * UTF-8 text; otherwise only the length is reported. A larger body gets the omitted message
 * instead. Any exception is logged through runOrLogAndReport and still ends in null.
 */
package com.instabug.library.networkinterception.delegate.extract

import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.delegate.validate.buildOmittedMessage
import com.instabug.library.sanitize.Validator
import com.instabug.library.util.extenstions.logWarning
import com.instabug.library.util.extenstions.runOrLogAndReport
import java.io.InputStream
import kotlin.math.min

internal class ImmediateInputStreamExtractor(
    private val sampleSize: Int,
    private val configurations: IBGNetworkInterceptionConfigurationProvider,
    private val plainTextValidator: Validator<ByteArray>
) : BodyExtractor<InputStream> {

    private val maxAllowedBodySize
        get() = configurations.v2MaxAllowedBodySizeBytes

    private fun readSample(body: InputStream): ByteArray {
        val availableBytes: Int = body.available()
        // The sample is capped by both values. For example, with sampleSize 256 and 100 bytes
        // available, 100 bytes are sampled.
        val size = min(sampleSize, availableBytes)
        return ByteArray(size).also {
            body.read(it, 0, size)
        }
    }

    private fun readRemaining(
        body: InputStream,
        buffer: ByteArray,
        offset: Int,
        iterationLimit: Int = 5
    ) {
        val available = body.available()
        // Stops when nothing is available, the buffer is full, more bytes are available than fit,
        // or after 5 rounds. Any part never filled stays zero. For example, a 300-byte buffer at
        // offset 100 with 200 available gets one read and ends at offset 300.
        if (
            available <= 0
            || offset >= buffer.size
            || buffer.size < offset + available
            || iterationLimit <= 0
        ) {
            return
        }
        readRemaining(
            body = body,
            buffer = buffer,
            offset = offset + body.read(buffer, offset, available),
            iterationLimit = iterationLimit - 1
        )
    }

    /**
     * length is at least buffer.size, because it adds a non-negative available() count, so the
     * sample is fully kept and zero padding follows.
     */
    private fun expandBuffer(buffer: ByteArray, newSize: Int) =
        ByteArray(newSize) { i ->
            if (i < buffer.size) {
                buffer[i]
            } else {
                0
            }
        }

    override fun extract(body: InputStream, onBodyReady: (String?, Long?) -> Unit): InputStream? =
        body.use {
            runCatching {
                if (body.available() <= maxAllowedBodySize) {
                    val buffer = readSample(body)
                    // This is the expected total size: what is still available after sampling plus
                    // the bytes already sampled.
                    val length = body.available() + buffer.size
                    if (plainTextValidator.isValid(buffer)) {
                        expandBuffer(buffer, length).also {
                            readRemaining(
                                body = body,
                                buffer = it,
                                offset = buffer.size
                            )
                            onBodyReady(String(it, Charsets.UTF_8), length.toLong())
                        }
                    } else {
                        "Body is not plain text, skipping body collection".logWarning()
                        onBodyReady(null, length.toLong())
                        null
                    }
                } else {
                    // The size reported here is the available() count, not the full body length.
                    onBodyReady(
                        buildOmittedMessage(maxAllowedBodySize),
                        body.available().toLong()
                    )
                    null
                }
            }.runOrLogAndReport("ImmediateInputStreamExtractor: Failed to extract Body input stream", true)
            null
        }
}
