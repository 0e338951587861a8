/*
 * Logs the HTTP traffic that passes through an OkHttp client to SdkLogger, so that each request,
 * its response and any failure become events sharing the request's invocation id header. Before
 * proceeding, intercept works out two flags from the URL. One is a marker match that turns all
 * logging off for the call. The other is a match against the companion's string set, which keeps
 * bodies out of the logs. The chain is then proceeded once, and the outcome is logged and handed
 * back. The companion holds that set, counters shared by every call, and two string decoders that
 * look up helper methods reflectively and cache them in ReflectionCache.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.JsonParser
import java.lang.reflect.Method
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okio.Buffer

/**
 * Keeps no per-instance state; every value shared between calls lives in the companion object, so
 * one instance can be registered on a client and reused for all requests.
 */
internal class getPhoneInfo : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val i = listSeed + 103
        listIndex = i % 128
        val request = chain.request()
        val url = request.url
        // Null when the request lacks this header; the same value is attached to the request,
        // response and error events so they can be matched up later.
        val invocationId = request.header(xorDecode("", 1 - PointF.length(0.0f, 0.0f).compareTo(0.0f)).intern())
        // When the URL contains this decoded marker, nothing is logged for the call, but the
        // request is still proceeded and its result returned as usual.
        val contains = url.toString().contains(
            teaDecode("", 19 - (ViewConfiguration.getTapTimeout() shr 16)).intern()
        )
        // True when the URL contains any entry of setAnalyses; for such URLs the request and
        // response bodies are left out of the logs, while URL, method and codes are still
        // recorded.
        val startsWith = getMediaSet(url.toString())

        if (contains.not()) {
            val i5 = listSeed + 39
            listIndex = i5 % 128
            if (i5 % 2 != 0) {
                url.toString()
                request.method
                request.body
                throw NullPointerException()
            }
            val status = LogEvent.Type.API_REQUEST
            val filePath = url.toString()
            val requestMethod = request.method
            val contentType = request.body?.contentType()
            // A request without a body, or with a different media type, gets a null contentType
            // match and therefore a null logged body; only this one media type is ever read.
            val crashBody = if (contentType == teaDecode("", 15 - ImageFormat.getBitsPerPixel(0)).intern().toMediaType()) {
                val i7 = listSeed + 119
                listIndex = i7 % 128
                if (i7 % 2 != 0) {
                    throw NullPointerException()
                }
                if (startsWith.not()) {
                    // The body is serialized into a fresh Buffer and read as UTF-8; runCatching
                    // turns any exception from writeTo or decoding into a null body in the log
                    // instead of failing the call.
                    val bodyResult = runCatching {
                        Buffer().use { buffer ->
                            request.body?.writeTo(buffer)
                            buffer.readUtf8().also { buffer.clear() }
                        }
                    }
                    if (bodyResult.isFailure) {
                        val i8 = listIndex + 1
                        listSeed = i8 % 128
                    }
                    bodyResult.getOrNull()
                } else {
                    null
                }
            } else {
                null
            }
            SdkLogger.log(
                status,
                LogEvent.Data(
                    body = crashBody,
                    url = filePath,
                    apiMethod = requestMethod,
                    invocationId = invocationId
                )
            )
        }

        // Wrapping proceed lets a failure be logged first and rethrown at the end; proceed runs
        // exactly once whether logging is on or off.
        val resultRunCatching = runCatching { chain.proceed(request) }

        resultRunCatching.onSuccess { response ->
            if (contains.not()) {
                // peekBody reads at most 8096 bytes without consuming the response, so the caller
                // still receives the full stream; longer bodies appear truncated in the log and
                // will usually fail to parse as JSON.
                val crashBody = response.peekBody(8096L).string()
                val crashBodyResult = if (startsWith.not()) {
                    // Malformed or truncated JSON yields null here, and the response event is
                    // still logged with just the HTTP code.
                    runCatching { JsonParser.parseString(crashBody) }.getOrNull()
                } else {
                    null
                }
                SdkLogger.log(
                    LogEvent.Type.API_RESPONSE,
                    LogEvent.Data(
                        invocationId = invocationId,
                        response = crashBodyResult,
                        httpCode = response.code
                    )
                )
                // isSuccessful covers codes 200 to 299, so any other code, such as 404 or 500,
                // also produces an error event and a plain-text log line.
                if (response.isSuccessful.not()) {
                    val code = runCatching {
                        // A body that is not a JSON object, or a field that is not numeric, makes
                        // asJsonObject or asInt throw, which runCatching turns into a null code; a
                        // missing field gives null through the safe calls.
                        crashBodyResult?.let { element ->
                            val i5 = listSeed + 63
                            listIndex = i5 % 128
                            val jsonObject = element.asJsonObject
                            if (i5 % 2 != 0) {
                                throw ArithmeticException("/ by zero")
                            }
                            jsonObject?.get(teaDecode("", 11 - AudioTrack.getMaxVolume().compareTo(0.0f)).intern())?.asInt
                        }
                    }.getOrNull()
                    SdkLogger.log(
                        LogEvent.Type.API_ERROR,
                        LogEvent.Data(
                            message = crashBody,
                            invocationId = invocationId,
                            code = code?.toString(),
                            response = crashBodyResult,
                            httpCode = response.code
                        )
                    )
                    // Writes a second, plain-text line joining decoded prefixes with the URL and
                    // the raw (possibly truncated) body text.
                    SdkLogger.log(
                        xorDecode("", 1 - Color.argb(0, 0, 0, 0)).intern(),
                        teaDecode("", TextUtils.lastIndexOf("", '0', 0, 0) + 9).intern() + url.toString() +
                            teaDecode("", (ViewConfiguration.getJumpTapTimeout() shr 16) + 17).intern() + crashBody
                    )
                }
            }
        }
        // On failure only the exception message, which may be null, is logged with the invocation
        // id; no response exists to inspect.
        resultRunCatching.exceptionOrNull()?.let { throwable ->
            if (contains.not()) {
                SdkLogger.log(
                    LogEvent.Type.API_ERROR,
                    LogEvent.Data(message = throwable.message, invocationId = invocationId)
                )
                SdkLogger.log(
                    xorDecode("", SystemClock.uptimeMillis().compareTo(0L)).intern(),
                    teaDecode("", 8 - (ViewConfiguration.getPressedStateDuration() shr 16)).intern() + url.toString() +
                        teaDecode("", 20 - TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f)).intern() + throwable.message
                )
            }
        }
        // Returns the response or rethrows the very throwable from proceed, so callers see the
        // same exceptions they would without this interceptor.
        return resultRunCatching.getOrThrow()
    }

    /**
     * Its counters are read and rewritten on almost every decode and intercept call, but their
     * values only feed one another and the parity checks beside them.
     */
    companion object getMediaSet {
        private val nameTable: ByteArray? = byteArrayOf()
        private val nameTableLength = 254
        private var decodeCounterA = 0
        private var decodeCounterB = 1
        private var listIndex = 0
        private var listSeed = 1
        private val xorKey = 3233127994517524365L
        private val teaKey2 = '\uddff'
        private val teaKey3 = '\u7727'
        private val teaKey0 = '\u7330'
        private val teaKey1 = '\u7975'

        /**
         * Built once, when the companion is initialized, from three decoded strings; getMediaSet
         * matches URLs against exactly these entries.
         */
        private val setAnalyses: Set<String> = setOf(
            xorDecode("", 1 - Color.blue(0)).intern(),
            teaDecode("", 14 - TextUtils.lastIndexOf("", '0', 0, 0)).intern(),
            teaDecode("", 19 - SystemClock.currentThreadTimeMillis().compareTo(-1L)).intern()
        )

        init {
            val i3 = listSeed + 115
            listIndex = i3 % 128
            if (i3 % 2 != 0) {
                throw NullPointerException()
            }
        }

        private fun setMediaSet(): Set<String> {
            val i = listSeed + 91
            listIndex = i % 128
            if (i % 2 != 0) {
                throw NullPointerException()
            }
            return setAnalyses
        }

        /**
         * Substring test, not a prefix or regex match: returns true as soon as any set entry
         * occurs anywhere in the string, and false for every string when no entry matches.
         */
        fun getMediaSet(string: String): Boolean {
            val bodyRegexList = setMediaSet()

            return bodyRegexList.any { initial ->
                string.contains(initial)
            }
        }

        // Decodes a string with a position-based XOR, using helper methods resolved by reflection.
        private fun xorDecode(s: String, length: Int): String {
            // CharShuffler.shuffle produces the working array; length is only passed to it and not
            // used afterwards in this method.
            val chars = s.toCharArray()
            val state = CharShuffler()
            val out = CharShuffler.shuffle(xorKey xor 0xc825c68878df8ee8uL.toLong(), chars, length)
            state.getMediaSet = 4
            val i1 = decodeCounterA + 123
            decodeCounterB = i1 % 128
            // Starts at index 4, so the first four chars of out act as a repeating key: the char
            // at index i is XORed with out[i % 4], and the result then goes through a reflected
            // helper together with position i - 4 and xorKey.
            while (state.getMediaSet < out.size) {
                val i3 = decodeCounterA + 5
                decodeCounterB = i3 % 128
                val index = state.getMediaSet
                state.setMediaSet = index - 4
                val mixed = (out[index].code xor out[index % 4].code).toLong()
                val position = (index - 4).toLong()
                val key = xorKey
                try {
                    // The helper is looked up once, through loadClass and getMethod, and stored in
                    // ReflectionCache.methodCache under a fixed int key, so later calls skip the
                    // lookup.
                    var method: Any? = ReflectionCache.methodCache.get(-600959685)
                    if (method == null) {
                        val cls = ReflectionCache.loadClass(
                            (ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L) + 40375).toChar(),
                            42 - PointF.length(0.0f, 0.0f).compareTo(0.0f),
                            Gravity.getAbsoluteGravity(0, 0) + 1158
                        ) as Class<*>
                        method = cls.getMethod(
                            methodName(0, 0x25, 0),
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType
                        )
                        ReflectionCache.methodCache.put(-600959685, method)
                    }
                    out[index] = (method as Method).invoke(null, mixed, position, key) as Char
                } catch (e: Throwable) {
                    // An InvocationTargetException is unwrapped, so callers see the helper's own
                    // exception rather than the reflection wrapper.
                    throw e.cause ?: e
                }
                try {
                    var method: Any? = ReflectionCache.methodCache.get(-1165066525)
                    if (method == null) {
                        val cls = ReflectionCache.loadClass(
                            (59959 - PointF.length(0.0f, 0.0f).compareTo(0.0f)).toChar(),
                            53 - View.MeasureSpec.getSize(0),
                            921 - TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f)
                        ) as Class<*>
                        method = cls.getMethod(methodName(0, 0x20, 0), Any::class.java, Any::class.java)
                        ReflectionCache.methodCache.put(-1165066525, method)
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Drops the four key chars, so the result has out.size - 4 chars; an array shorter
            // than four chars makes this constructor throw.
            return String(out, 4, out.size - 4)
        }

        // Decodes a string as pairs of chars with 16 TEA-like rounds, using helper methods resolved by reflection.
        private fun teaDecode(s: String, length: Int): String {
            val chars = s.toCharArray()
            val state = IntHolder()
            val out = CharArray(chars.size)
            state.getMediaSet = 0
            val pair = CharArray(2)
            // The loop reads chars[index + 1], so it expects pairs; an odd-length input reaching
            // its last char would index past the end.
            while (state.getMediaSet < chars.size) {
                val index = state.getMediaSet
                pair[0] = chars[index]
                pair[1] = chars[index + 1]
                // Each pair runs 16 rounds with sum starting at 58224 and dropping by 40503 per
                // round, e.g. 58224, then 17721, then -22782; these values stay well inside Int
                // range across all 16 rounds.
                var sum = 58224
                var round = 0
                while (round < 16) {
                    val i3 = decodeCounterB + 89
                    decodeCounterA = i3 % 128
                    val second = pair[1]
                    // The second char is updated first from the first char, and then the first
                    // char from the new second char; each half depends on the other's fresh value,
                    // so swapping the order gives a different result.
                    val mixFirst = (pair[0].code + sum) xor
                        ((pair[0].code shl 4) + (teaKey0.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val shiftFirst = pair[0].code ushr 5
                    val keyFirst = teaKey1
                    try {
                        var method: Any? = ReflectionCache.methodCache.get(709207841)
                        if (method == null) {
                            val cls = ReflectionCache.loadClass(
                                (TextUtils.indexOf("", '0', 0, 0) + 1).toChar(),
                                View.MeasureSpec.getSize(0) + 39,
                                1353 - CdmaCellLocation.convertQuartSecToDecDegrees(0).compareTo(0.0)
                            ) as Class<*>
                            method = cls.getMethod(
                                methodName(0, 1, 0),
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                            ReflectionCache.methodCache.put(709207841, method)
                        }
                        pair[1] = (method as Method).invoke(null, second.code, mixFirst, shiftFirst, keyFirst.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val first = pair[0]
                    val mixSecond = (pair[1].code + sum) xor
                        ((pair[1].code shl 4) + (teaKey2.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val shiftSecond = pair[1].code ushr 5
                    val keySecond = teaKey3
                    try {
                        // Uses the same cache key as the lookup above, so once the first
                        // half-round has run, this branch is never taken.
                        var method: Any? = ReflectionCache.methodCache.get(709207841)
                        if (method == null) {
                            val cls = ReflectionCache.loadClass(
                                (SystemClock.elapsedRealtime().compareTo(0L) - 1).toChar(),
                                39 - View.combineMeasuredStates(0, 0),
                                (ViewConfiguration.getScrollDefaultDelay() shr 16) + 1353
                            ) as Class<*>
                            method = cls.getMethod(
                                methodName(0, 1, 0),
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                            ReflectionCache.methodCache.put(709207841, method)
                        }
                        pair[0] = (method as Method).invoke(null, first.code, mixSecond, shiftSecond, keySecond.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    sum -= 40503
                    round++
                }
                // The decoded pair is written back at the same offset it was read from, so out
                // keeps the input's layout.
                val target = state.getMediaSet
                out[target] = pair[0]
                out[target + 1] = pair[1]
                try {
                    var method: Any? = ReflectionCache.methodCache.get(522067635)
                    if (method == null) {
                        val cls = ReflectionCache.loadClass(
                            (15035 - SystemClock.uptimeMillis().compareTo(0L)).toChar(),
                            44 - TextUtils.lastIndexOf("", '0', 0),
                            (ViewConfiguration.getWindowTouchSlop() shr 8) + 2843
                        ) as Class<*>
                        method = cls.getMethod(methodName(0, 0, 0), Any::class.java, Any::class.java)
                        ReflectionCache.methodCache.put(522067635, method)
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val i3 = decodeCounterB + 57
                decodeCounterA = i3 % 128
            }
            // Keeps only the first length chars; a length larger than the input makes the String
            // constructor throw, and a smaller one trims the tail.
            return String(out, 0, length)
        }

        // Builds the name of a reflectively looked-up method from the name table.
        private fun methodName(offset: Int, base: Int, count: Int): String {
            val table = nameTable
            // The first byte is 105 - base, and each later byte subtracts the next nameTable entry
            // from the running value.
            var value = 105 - base
            var position = offset * 3 + 4
            // With count 0, as at every call here, length is 1, so the loop returns after a single
            // byte and nameTable is never read.
            val length = count * 3 + 1
            val bytes = ByteArray(length)
            if (table == null) {
                value += -length
                position++
            }
            var index = 0
            while (true) {
                bytes[index] = value.toByte()
                if (++index == length) {
                    // This constructor puts a zero high byte on each byte, so every char equals
                    // the byte's unsigned value.
                    return java.lang.String(bytes, 0).toString()
                }
                value += -table!![position]
                position++
            }
        }
    }
}
