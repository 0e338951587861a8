/*
 * Finishes the video re-encode that getMediaSet started by resuming its suspended coroutine from
 * the Transformer callbacks. On completion it logs the source and output sizes and resumes with a
 * copy of the source pointing at the output, with a new hash, checksum and timestamp, as long as
 * the output exists and is non-empty. Otherwise, and on any error, it resumes with the unchanged
 * source. The companion decodes the log strings two chars at a time through a cached reflected
 * round function.
 */
package com.zenmebex.internal

import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.liveness.sdk.core.model.MediaSource
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.lang.reflect.Method
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class getShortActionDurationGetMediaSetSetMediaSet(private val source: MediaSource.FileSource, private val file: File,
                                         private val continuation: Continuation<MediaSource>
) : Transformer.Listener {

    override fun onCompleted(item: Composition, result: ExportResult) {
        super.onCompleted(item, result)
        val minVolume = AudioTrack.getMinVolume()
        // The tag, the message prefix and the separator are decoded strings whose lengths come
        // from the computed arguments.
        val tag = decodeString("", 13 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1))
        val prefix = decodeString("", (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 36)
        val size: Long = source.file.length()
        SdkLogger.log(tag, prefix + size + decodeString("", 5 - ExpandableListView.getPackedPositionType(0L)) + file.length())
        // A missing or empty output makes the caller keep the original file rather than a broken
        // one.
        if (file.exists() && file.length() != 0L) {
            val absolutePath = file.absolutePath
            continuation.resume(
                source.copy(
                    filePath = absolutePath,
                    fileHash = getCommon.getMediaSet(file, decodeString("", 6 - ImageFormat.getBitsPerPixel(0))),
                    fileChecksum = getCommon.setAnalyses(file),
                    timestamp = getCommon.getAnalyses(arrayOf<Any?>(Date()), 1990081189, -1990081189, System.currentTimeMillis().toInt()) as Long
                )
            )
        } else {
            continuation.resume(source)
        }
    }

    /**
     * Errors are only logged; the caller carries on with the original source, and the partial
     * output was already marked deleteOnExit.
     */
    override fun onError(item: Composition, result: ExportResult, error: ExportException) {
        super.onError(item, result, error)
        SdkLogger.log(error.stackTraceToString())
        continuation.resume(source)
    }

    private companion object {
        private val methodNameTable = byteArrayOf()
        /**
         * The mix keys are xored with a 64-bit mask and narrowed to a char before use; the round
         * keys go straight into the reflected round method.
         */
        private const val secondMixKey = '\uaafa'
        private const val secondRoundKey = '\ud084'
        private const val firstMixKey = '\u9450'
        private const val firstRoundKey = '\ud97f'

        // deciphers the text two chars at a time in 16 rounds
        private fun decodeString(source: String, length: Int): String {
            val chars = source.toCharArray()
            val state = IntHolder()
            val result = CharArray(chars.size)
            state.getMediaSet = 0
            val pair = CharArray(2)
            while (state.getMediaSet < chars.size) {
                val index = state.getMediaSet
                pair[0] = chars[index]
                pair[1] = chars[index + 1]
                var sum = 58224
                for (round in 0 until 16) {
                    val right = pair[1]
                    val mixedLeft = (pair[0].code + sum) xor ((pair[0].code shl 4) + (firstMixKey.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val shiftedLeft = pair[0].code ushr 5
                    pair[1] = try {
                        cachedMethod(709207841, {
                            ReflectionCache.loadClass((ViewConfiguration.getJumpTapTimeout() shr 16).toChar(), 39 - TextUtils.indexOf("", ""), Drawable.resolveOpacity(0, 0) + 1353)
                        }, { decodeMethodName(0, 0, 0) }, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE)
                            .invoke(null, right.code, mixedLeft, shiftedLeft, firstRoundKey.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val left = pair[0]
                    val mixedRight = (pair[1].code + sum) xor ((pair[1].code shl 4) + (secondMixKey.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val shiftedRight = pair[1].code ushr 5
                    pair[0] = try {
                        cachedMethod(709207841, {
                            ReflectionCache.loadClass(TextUtils.getCapsMode("", 0, 0).toChar(), 39 - ExpandableListView.getPackedPositionGroup(0L), (ViewConfiguration.getEdgeSlop() shr 16) + 1353)
                        }, { decodeMethodName(0, 0, 0) }, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE)
                            .invoke(null, left.code, mixedRight, shiftedRight, secondRoundKey.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    sum -= 40503
                }
                val target = state.getMediaSet
                result[target] = pair[0]
                result[target + 1] = pair[1]
                // This reflected call receives the state object twice, and the loop relies on it
                // to advance state.getMediaSet past the pair just written.
                try {
                    cachedMethod(522067635, {
                        ReflectionCache.loadClass((15034 - KeyEvent.keyCodeFromString("")).toChar(), View.resolveSizeAndState(0, 0, 0) + 45, (ViewConfiguration.getKeyRepeatDelay() shr 16) + 2843)
                    }, { decodeMethodName(0, 0, 1) }, Any::class.java, Any::class.java).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            return String(result, 0, length)
        }

        /**
         * Produces count * 4 + 1 bytes, starting at base + 104 and subtracting table bytes from
         * start * 4 + 4. With count 0 only the first byte is written and the table is not read.
         */
        private fun decodeMethodName(count: Int, start: Int, base: Int): String {
            var value = base + 104
            var position = start * 4 + 4
            val size = count * 4 + 1
            val bytes = ByteArray(size)
            var written = 0
            while (true) {
                bytes[written] = value.toByte()
                if (++written == size) return asciiString(bytes)
                val delta = methodNameTable[position]
                position++
                value -= delta
            }
        }

        // each byte becomes one char with a zero high byte
        private fun asciiString(bytes: ByteArray): String {
            return String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
        }

        // looks the method up once and keeps it in the shared cache
        private fun cachedMethod(key: Int, owner: () -> Any?, name: () -> String, vararg parameterTypes: Class<*>): Method {
            // Shares ReflectionCache.methodCache with the other object's lookups, so the same int
            // key resolves to the same Method in both places.
            val cache = ReflectionCache.methodCache
            var method = cache[key]
            if (method == null) {
                method = (owner() as Class<*>).getMethod(name(), *parameterTypes)
                cache[key] = method
            }
            return method as Method
        }
    }
}
