/*
 * Turns a request failure into an AnalysisError and hands it to a nullable ResultCallback, run as
 * a suspend function of a CoroutineScope. An SSLPeerUnverifiedException gets a fixed message built
 * by decodeString. An HttpException has its error body parsed with Gson into ApiErrorResponse, and
 * the message is assembled from that and from text pieces made by decodeString. An error that
 * already is an AnalysisError passes through, and anything else goes through mapError.
 * decodeString and decodeName keep their counters and cached reflective methods in the companion,
 * so every instance shares them.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.liveness.sdk.core.ResultCallback
import java.lang.reflect.Method
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.CoroutineScope
import app.crypto.AnalysisError
import retrofit2.HttpException

/**
 * Converts a request failure into an [AnalysisError] and passes it to the callback.
 */
internal class SetMediaSetErrorHandler(
    private val callback: ResultCallback<*>?,
    private val error: Throwable,
    private val mapError: (Throwable) -> AnalysisError
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Copied to a local so the null check smart-casts it; with a null callback nothing is
        // built and the error is dropped.
        val callback = callback
        if (callback != null) {
            val errorToSend: AnalysisError
            // The original throwable is replaced entirely here, so its own message never reaches
            // the callback.
            if (error is SSLPeerUnverifiedException) {
                val complexToFloat = TypedValue.complexToFloat(0)
                // TypedValue.complexToFloat(0) is 0.0f, so the sign term is 0 and length works out
                // to 38.
                val length = (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1) + 38
                val offset = TextUtils.indexOf("", "", 0, 0) + 182
                // The empty text cannot contain '0', so indexOf returns -1 and rotation is 31.
                val rotation = TextUtils.indexOf("", '0', 0) + 32
                val out = arrayOfNulls<Any>(1)
                decodeString("", false, length, offset, rotation, out)
                // Interned so equal decoded messages share one String instance.
                val message = (out[0] as String).intern()
                errorToSend = AnalysisError(message)
            } else {
                errorToSend = when (val error = error) {
                    is AnalysisError -> error
                    is HttpException -> runCatching {
                        // Everything in this block runs inside runCatching: a failure reading the
                        // body, parsing the JSON or casting a decoded piece falls back to
                        // AnalysisError(error) wrapping the HttpException itself.
                        val response = error.response()
                        // ResponseBody.string() reads and closes the body, so it can be read only
                        // once.
                        val body = response?.errorBody()?.string()
                        val errorResponse: ApiErrorResponse? = if (body != null) {
                            // Gson returns null for an empty body, so errorResponse can be null
                            // even when a body exists.
                            GsonProvider.getGson().fromJson(body, ApiErrorResponse::class.java)
                        } else {
                            null
                        }
                        val code = error.code()
                        // A null errorResponse makes StringBuilder append the text "null". The
                        // finished message is errorMessage, separator, errorMessage again, code
                        // prefix, errorCode, then ')'.
                        val builder = StringBuilder().append(errorResponse?.errorMessage())
                        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        val separator = arrayOfNulls<Any>(1)
                        // For timeouts below 65536 ms the shifts give 0, so length is 2, offset
                        // 125, and rotation is the sign of the action-key timeout.
                        decodeString(
                            "", true,
                            2 - (ViewConfiguration.getTapTimeout() shr 16),
                            125 - (ViewConfiguration.getEdgeSlop() shr 16),
                            if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1,
                            separator
                        )
                        builder.append((separator[0] as String).intern())
                            .append(errorResponse?.errorMessage())
                        val codePrefix = arrayOfNulls<Any>(1)
                        // A pid below 2^22 and a cache size below 2^24 shift to 0, giving length 2
                        // and offset 127.
                        decodeString(
                            "", false,
                            (Process.myPid() shr 22) + 2,
                            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 127,
                            TextUtils.getCapsMode("", 0, 0) + 1,
                            codePrefix
                        )
                        val message = builder.append((codePrefix[0] as String).intern())
                            .append(errorResponse?.errorCode())
                            .append(')').toString()
                        // The HTTP status code travels with the message.
                        AnalysisError(code, message)
                    }.getOrDefault(AnalysisError(error))
                    else -> mapError(error)
                }
            }
            // Called exactly once per invocation, with whichever error the branches above
            // produced.
            callback.onError(errorToSend)
        }
    }

    private companion object {
        private val nameKeyBytes: ByteArray? = byteArrayOf()
        /**
         * nameKey and 5 is 1, so the first lookup calls decodeName with offset 1 and start 0.
         */
        private val nameKey = 83
        private var decodeState = 0
        private var decodeToggle = 1
        private var decodeKey = 1880453942

        // Rebuilds an obfuscated string literal through reflectively loaded helpers.
        private fun decodeString(encoded: String?, reverse: Boolean, length: Int, offset: Int, rotation: Int, out: Array<Any?>) {
            val source: CharArray?
            if (encoded != null) {
                // The two counters step each other: here decodeState + 55 goes into decodeToggle,
                // and at the end decodeToggle + 77 goes into decodeState, both modulo 128.
                val next = decodeState + 55
                decodeToggle = next % 128
                if (next % 2 == 0) {
                    encoded.toCharArray()
                    throw NullPointerException()
                }
                source = encoded.toCharArray()
            } else {
                source = null
            }
            // The loop below never increments state.index itself; it ends only because the second
            // reflective call, which receives state, advances it.
            val state = DecodeState()
            var decoded = CharArray(length)
            state.index = 0
            while (true) {
                val index = state.index
                if (index >= length) {
                    break
                }
                state.current = source!![index]
                // Each character is shifted by offset, then passed with decodeKey to a two-int
                // helper whose Char result replaces it.
                decoded[index] = (offset + state.current.code).toChar()
                val mixed: Char
                try {
                    val args = arrayOf<Any?>(decoded[index].code, decodeKey)
                    // Methods are found once and cached by integer key in
                    // ReflectionCache.methodCache; both loops share the 755709374 entry.
                    var method = ReflectionCache.methodCache[1872778960]
                    if (method == null) {
                        // Thread priorities run from -20 to 19, so the sum is 0..39, shifts to 0,
                        // and the key character is 34358.
                        val classKey = (((Process.getThreadPriority(0) + 20) shr 6) + 34358).toChar()
                        val classLength = ExpandableListView.getPackedPositionGroup(0L) + 41
                        val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                        val owner = ReflectionCache.loadClass(
                            classKey, classLength,
                            2566 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1)
                        ) as Class<*>
                        val nameOffset = (nameKey and 5).toByte()
                        val nameStart = (nameOffset - 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(nameOffset.toInt(), nameStart.toShort(), nameStart, name)
                        method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.methodCache[1872778960] = method
                    }
                    // The null receiver means the helper is a static method.
                    mixed = (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    // Unwraps the reflective wrapper so the helper's own exception propagates.
                    throw e.cause ?: e
                }
                decoded[index] = mixed
                try {
                    var method = ReflectionCache.methodCache[755709374]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (TextUtils.getTrimmedLength("") + 40374).toChar(),
                            42 - Color.argb(0, 0, 0, 0),
                            (ViewConfiguration.getDoubleTapTimeout() shr 16) + 1158
                        ) as Class<*>
                        val nameOffset = 0.toByte()
                        val nameStart = nameOffset
                        val name = arrayOfNulls<Any>(1)
                        decodeName(nameOffset.toInt(), nameStart.toShort(), nameStart, name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        ReflectionCache.methodCache[755709374] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Rotates left by rotation: with length 5 and rotation 2, "abcde" becomes "cdeab". A
            // rotation above length makes arraycopy throw; zero or less skips this.
            if (rotation > 0) {
                state.rotation = rotation
                val copy = CharArray(length)
                System.arraycopy(decoded, 0, copy, 0, length)
                System.arraycopy(copy, 0, decoded, length - state.rotation, state.rotation)
                System.arraycopy(copy, state.rotation, decoded, 0, length - state.rotation)
            }
            // Reverses the buffer, so "cdeab" becomes "baedc"; the same state-advancing call
            // drives the index.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (true) {
                    val index = state.index
                    if (index >= length) {
                        decoded = reversed
                        break
                    }
                    reversed[index] = decoded[length - index - 1]
                    try {
                        var method = ReflectionCache.methodCache[755709374]
                        if (method == null) {
                            val uptimeMillis = SystemClock.uptimeMillis()
                            val owner = ReflectionCache.loadClass(
                                (TextUtils.getCapsMode("", 0, 0) + 40374).toChar(),
                                43 - (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1),
                                1158 - Color.blue(0)
                            ) as Class<*>
                            val nameOffset = 0.toByte()
                            val nameStart = nameOffset
                            val name = arrayOfNulls<Any>(1)
                            decodeName(nameOffset.toInt(), nameStart.toShort(), nameStart, name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            ReflectionCache.methodCache[755709374] = method
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            val text = String(decoded)
            val next = decodeToggle + 77
            decodeState = next % 128
            out[0] = text
        }

        // Rebuilds an obfuscated method name from the key bytes.
        private fun decodeName(offsetKey: Int, count: Short, start: Byte, out: Array<Any?>) {
            // Both callers pass count 0, so length is 1, last is 0, and the loop stores one byte
            // and returns before reading any key byte.
            val length = 1 - count * 3
            var value = 121 - offsetKey
            var keyIndex = start * 3 + 4
            val key = nameKeyBytes
            val bytes = ByteArray(length)
            val last = length - 1
            var position: Int
            // Without key bytes the first value is negated and offset by keyIndex; later positions
            // would then fail on key!!.
            if (key == null) {
                value = -value + keyIndex
                keyIndex++
                position = 0
            } else {
                position = 0
            }
            while (true) {
                bytes[position] = value.toByte()
                if (position == last) {
                    // Masking with 0xff maps each byte to a char from 0 to 255.
                    out[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                // Each later byte is the previous value minus the next key byte.
                val keyByte = key!![keyIndex]
                position++
                value = -keyByte + value
                keyIndex++
            }
        }
    }
}
