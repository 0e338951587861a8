/*
 * Reports whether the app runs in a flagged environment by testing three signals in order: the
 * recorded installer package name, whether a decoded file path exists, and the SSID of the current
 * Wi-Fi connection. Each expected value comes from the companion's decrypt, which runs a per-char
 * keystream whose steps are loaded by reflection. Those steps are kept in the shared
 * ReflectionCache map, so later decodes reuse the lookups. Only the Wi-Fi check absorbs failures;
 * exceptions from the other two reach the caller of isDetected.
 */
package com.zenmebex.internal

import android.content.Context
import android.graphics.Color
import android.net.wifi.WifiManager
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.io.File
import java.lang.reflect.Method
import kotlin.math.sign

class OzAbstractMediaOzVideo(private val context: Context) : EnvironmentCheck {
    /**
     * The || chain short-circuits: the file check runs only when the installer check is false, and
     * the Wi-Fi check only when both earlier checks are false.
     */
    override fun isDetected(): Boolean {
        return isInstallerMatching(context) ||
                fileExists() ||
                isWifiSsidMatching(context)
    }

    private fun isWifiSsidMatching(context: Context): Boolean {
        // Any exception thrown while decoding or reading the connection info becomes false.
        return runCatching {
            val applicationContext = context.applicationContext
            // getJumpTapTimeout() shr 16 is 0 for any timeout below 65536 ms, so the shift is
            // normally 0.
            val serviceName = decrypt(
                "", "\u0000\u0000\u0000\u0000",
                (ViewConfiguration.getZoomControlsTimeout().sign + 52321).toChar(),
                "", ViewConfiguration.getJumpTapTimeout() shr 16
            ).intern()
            val wifiManager = applicationContext.getSystemService(serviceName) as? WifiManager
            // A missing WifiManager or connection info gives a null SSID, which never equals the
            // decoded String, so the check returns false.
            val ssid = wifiManager?.connectionInfo?.ssid
            ssid == decrypt(
                "", "\u0000\u0000\u0000\u0000",
                View.MeasureSpec.makeMeasureSpec(0, 0).toChar(),
                "", Color.rgb(0, 0, 0) + 16777216
            ).intern()
        }.getOrDefault(false)
    }

    companion object {
        /**
         * methodName adds successive entries of this table to its running value while building a
         * name.
         */
        private val nameBytes = byteArrayOf()
        private const val LONG_SEED = 7306645764130280347L
        private const val INT_SEED = 916001691
        private const val CHAR_SEED = '\u05bf'
        private const val SEED_MASK = 0x65666b9c3699139bL

        private fun isInstallerMatching(context: Context): Boolean {
            // getInstallerPackageName gives null when no installer is recorded, and null never
            // matches the decoded name.
            val installerPackageName =
                context.packageManager.getInstallerPackageName(context.packageName)
            val seed = View.MeasureSpec.getSize(0).toChar()
            val scrollFriction = ViewConfiguration.getScrollFriction()
            // This is the sign of the scroll friction minus one: a positive friction gives shift
            // 0, zero gives -1 and a negative value gives -2.
            val shift = (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) - 1
            return installerPackageName == decrypt(
                "", "\u0000\u0000\u0000\u0000", seed, "", shift
            ).intern()
        }

        private fun fileExists(): Boolean {
            // The sign of the packed position is -1, 0 or 1, so it moves the seed char by at most
            // one.
            val seed = (ExpandableListView.getPackedPositionForChild(0, 0).sign + 35665).toChar()
            val shift = ViewConfiguration.getDoubleTapTimeout() shr 16
            val path = decrypt("", "\u0000\u0000\u0000\u0000", seed, "", shift).intern()
            // Only existence is tested; File.exists also returns false when the path cannot be
            // reached.
            return File(path).exists()
        }

        // Decodes a string with a keystream whose steps run through dynamically loaded methods.
        private fun decrypt(data: String, key: String, seed: Char, table: String, shift: Int): String {
            // toCharArray gives fresh arrays, so the mutations below do not touch the caller's
            // strings.
            val tableChars = table.toCharArray()
            val keyChars = key.toCharArray()
            val dataChars = data.toCharArray()
            val cipherState = CipherState()
            // These two lines are the only places where seed and shift enter the state: the seed
            // is xored into table char 0 and the shift is added to key char 2.
            tableChars[0] = (tableChars[0].code xor seed.code).toChar()
            keyChars[2] = (keyChars[2].code + shift).toChar()
            val result = CharArray(dataChars.size)
            cipherState.index = 0
            // Each pass produces the output char at cipherState.index. The four reflective steps
            // read and update the shared cipherState, so they must run in this order.
            while (cipherState.index < dataChars.size) {
                // Methods are cached under fixed int keys in a map shared across calls, so the
                // class load and getMethod for each key happen only once.
                val cache = ReflectionCache.methodCache
                val firstIndex = try {
                    var method = cache[-949388321]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (58282 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)).toChar(),
                            36 - TextUtils.indexOf("", '0', 0),
                            1806 - (ViewConfiguration.getDoubleTapTimeout() shr 16)
                        ) as Class<*>
                        method = type.getMethod(methodName(52, -1, 0), Any::class.java)
                        cache[-949388321] = method
                    }
                    (method as Method).invoke(null, cipherState) as Int
                } catch (e: Throwable) {
                    // This unwraps the InvocationTargetException so the caller sees the step's own
                    // exception; a throwable without a cause is rethrown as it is.
                    throw e.cause ?: e
                }
                val secondIndex = try {
                    var method = cache[796049249]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24).toChar(),
                            TextUtils.lastIndexOf("", '0', 0, 0) + 44,
                            TextUtils.getOffsetBefore("", 0) + 682
                        ) as Class<*>
                        method = type.getMethod(methodName(53, -1, 0), Any::class.java)
                        cache[796049249] = method
                    }
                    (method as Method).invoke(null, cipherState) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // This is the table char chosen by index mod 4, multiplied by 32718; for example,
                // index 5 reads table slot 1.
                val stateValue = tableChars[cipherState.index % 4].code * 32718
                val keyChar = keyChars[firstIndex]
                try {
                    var method = cache[-1746602943]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (59959 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)).toChar(),
                            53 - Color.blue(0),
                            921 - (ViewConfiguration.getScrollDefaultDelay() shr 16)
                        ) as Class<*>
                        val intType = Int::class.javaPrimitiveType
                        method = type.getMethod(methodName(54, -1, 0), Any::class.java, intType, intType)
                        cache[-1746602943] = method
                    }
                    (method as Method).invoke(null, cipherState, stateValue, keyChar.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val mixValue = tableChars[secondIndex].code * 32718
                val mixKey = keyChars[firstIndex]
                val mixed = try {
                    var method = cache[1566419377]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (View.resolveSizeAndState(0, 0, 0) + 55052).toChar(),
                            TextUtils.indexOf("", "") + 39,
                            1119 - TextUtils.getOffsetBefore("", 0)
                        ) as Class<*>
                        val intType = Int::class.javaPrimitiveType
                        method = type.getMethod(methodName(0, -1, 0), intType, intType)
                        cache[1566419377] = method
                    }
                    (method as Method).invoke(null, mixValue, mixKey.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Writing the mixed char into the key and cipherState.value into the table at
                // secondIndex makes every later position depend on the earlier ones.
                keyChars[secondIndex] = mixed
                tableChars[secondIndex] = cipherState.value
                val position = cipherState.index
                val dataChar = dataChars[position]
                // The output char is the updated table char xored with the data char and with a
                // constant folded from the three seeds and SEED_MASK. The int seed keeps only its
                // low 32 bits and the char seed its low 16 bits, and the final toChar keeps 16
                // bits.
                result[position] = (tableChars[secondIndex].code.toLong() xor dataChar.code.toLong()
                        xor (LONG_SEED xor SEED_MASK)
                        xor (INT_SEED.toLong() xor SEED_MASK).toInt().toLong()
                        xor (CHAR_SEED.code.toLong() xor SEED_MASK).toInt().toChar().code.toLong()).toInt().toChar()
                cipherState.index = position + 1
            }
            return String(result)
        }

        // Builds a method name from the byte table.
        private fun methodName(base: Short, start: Byte, lengthFactor: Byte): String {
            // length is lengthFactor * 3 + 1. Every call here passes 0, so length is 1 and the
            // method returns the single char with code base + 65 before it reads any table entry.
            var position = start + 4
            val length = lengthFactor * 3 + 1
            var value = base + 65
            val source = nameBytes
            val bytes = ByteArray(length)
            var count = 0
            while (true) {
                // toByte wraps the value into -128..127, and the 0xff mask on return brings it
                // back to 0..255.
                bytes[count] = value.toByte()
                count++
                position++
                if (count == length) {
                    // each byte becomes one char, as with a zero high byte
                    return String(CharArray(length) { (bytes[it].toInt() and 0xff).toChar() })
                }
                value += source[position]
            }
        }
    }
}
