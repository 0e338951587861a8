/*
 * Checks the app's files directory with the native wrapper and, when that check fails, compares
 * the directory path against decoded strings and the package name to decide whether to call
 * OzAbstractMediaCompanion.getAnalyses. The decode first shuffles the chars with a key and a
 * shift, then rewrites each char after a four-char header through two methods loaded by
 * reflection. Those methods are cached in the shared ReflectionCache map.
 */
package com.zenmebex.internal

import android.content.Context
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewConfiguration
import com.zenmebex.liveness.sdk.core.NativeLibWrapper
import java.lang.reflect.Method
import kotlin.math.sign

class OzAction(
    private val nativeLibWrapper: NativeLibWrapper,
    private val context: Context
) {
    /**
     * getAnalyses is skipped only when the native check fails, the path lacks the first decoded
     * string and the path splits into no more parts than the package name does.
     */
    fun checkFilesDir() {
        val path = context.filesDir.path
        val wrapper = nativeLibWrapper
        val filesDir = context.filesDir
        if (!wrapper.checkFilesDir(filesDir)) {
            if (!path.contains(decrypt("", -TextUtils.lastIndexOf("", '0')).intern())) {
                // getWindowTouchSlop() shr 8 is 0 for slops below 256, which makes the shift 1.
                val size = path.split(
                    decrypt("", 1 - (ViewConfiguration.getWindowTouchSlop() shr 8)).intern()
                ).size
                val packageName = context.packageName
                // elapsedRealtimeNanos() is positive once the clock runs, so its sign gives shift
                // 1.
                if (size > packageName.split(
                        decrypt("", SystemClock.elapsedRealtimeNanos().sign).intern()
                    ).size
                ) {
                    OzAbstractMediaCompanion.getAnalyses()
                }
            } else {
                OzAbstractMediaCompanion.getAnalyses()
            }
        } else {
            OzAbstractMediaCompanion.getAnalyses()
        }
    }

    companion object {
        private val nameBytes = byteArrayOf()
        private const val DECODE_SEED = -6108566375380483589L

        // 0xc825c68878df8ee8 as a signed long
        private const val DECODE_MASK = -0x37da397787207118L

        // Decodes a string whose chars past the four-char header run through dynamically loaded methods.
        private fun decrypt(data: String, shift: Int): String {
            val chars = data.toCharArray()
            val decodeState = DecodeState()
            // The shuffle key is DECODE_SEED xored with DECODE_MASK, and the caller's shift is
            // passed through unchanged.
            val decoded = CharShuffler.shuffle(DECODE_SEED xor DECODE_MASK, chars, shift)
            decodeState.position = 4
            while (decodeState.position < decoded.size) {
                val position = decodeState.position
                val offset = position - 4
                decodeState.offset = offset
                // Each body char is xored with the header char at position mod 4; for example,
                // position 6 uses header char 2 and offset 2.
                val mixed = (decoded[position].code xor decoded[position % 4].code).toLong()
                val cache = ReflectionCache.methodCache
                val decodedChar = try {
                    var method = cache[-600959685]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (40422 - AndroidCharacter.getMirror('0').code).toChar(),
                            43 - SystemClock.elapsedRealtimeNanos().sign,
                            (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 1158
                        ) as Class<*>
                        val longType = Long::class.javaPrimitiveType
                        method = type.getMethod(methodName(0, 0, 0), longType, longType, longType)
                        cache[-600959685] = method
                    }
                    (method as Method).invoke(null, mixed, offset.toLong(), DECODE_SEED) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The decoded char is written back in place. Later positions read only header
                // chars 0-3, which are never overwritten, so this write does not disturb the rest
                // of the loop.
                decoded[position] = decodedChar
                try {
                    var method = cache[-1165066525]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            ((KeyEvent.getMaxKeyCode() shr 16) + 59959).toChar(),
                            52 - TextUtils.indexOf("", '0', 0, 0),
                            969 - AndroidCharacter.getMirror('0').code
                        ) as Class<*>
                        method = type.getMethod(methodName(0, 1, 0), Any::class.java, Any::class.java)
                        cache[-1165066525] = method
                    }
                    (method as Method).invoke(null, decodeState, decodeState)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The four header chars are dropped from the result.
            return String(decoded, 4, decoded.size - 4)
        }

        // Builds a method name from the byte table.
        private fun methodName(offsetFactor: Byte, base: Int, lengthFactor: Byte): String {
            val source = nameBytes
            // Every call passes lengthFactor 0, so length is 1 and the name is the single char
            // with code base * 5 + 68, which is 68 for base 0 and 73 for base 1.
            var value = base * 5 + 68
            var position = offsetFactor * 4 + 4
            val length = 1 - lengthFactor * 2
            val bytes = ByteArray(length)
            var count = 0
            while (true) {
                bytes[count] = value.toByte()
                count++
                if (count == length) {
                    // each byte becomes one char, as with a zero high byte
                    return String(CharArray(length) { (bytes[it].toInt() and 0xff).toChar() })
                }
                val next = source[position]
                position++
                value += next
            }
        }
    }
}
