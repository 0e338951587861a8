/*
 * Streams a byte array into an OkHttp request body in 8192-byte chunks and tells an optional
 * callback, before each chunk is written, what percentage has already been sent.
 */
package com.zenmebex.internal

import java.io.ByteArrayInputStream
import kotlin.io.use
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class ProgressRequestBody(
    private val content: ByteArray,
    private val onProgress: ((percent: Int) -> Unit)?
) : RequestBody() {

    /**
     * Reporting the exact size lets OkHttp send a fixed Content-Length rather than an
     * unknown-length body.
     */
    override fun contentLength(): Long = content.size.toLong()

    override fun contentType(): MediaType? = null

    override fun writeTo(sink: BufferedSink) {
        val dataSize: Long = content.size.toLong()
        val array = ByteArray(8192)
        ByteArrayInputStream(content).use { stream ->
            var progress: Long = 0

            while (true) {
                val count = stream.read(array)
                // Empty content hits -1 at once, so no callback runs and the division by the zero
                // size is never reached. With 20000 bytes the callbacks receive 0, 40 and 81, and
                // never 100.
                if (count == -1) break

                // percentage of the content written before this chunk
                val p = (progress * 100.0f / dataSize).toInt()
                onProgress?.invoke(p)

                progress += count.toLong()
                sink.write(array, 0, count)
            }
        }
    }
}
