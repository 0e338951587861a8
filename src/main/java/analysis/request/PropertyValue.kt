/*
 * Holds one Gson-mapped string, `property`, and gives it value-based equality and a `toString`
 * that puts a decrypted label in front of the value. `decryptString` first rebuilds its key
 * schedule by passing each entry of `table` through a method that is looked up by reflection and
 * kept in `ReflectionCache`. It then runs a block cipher over the packed int pairs, and the round
 * function and the position step are also reached by reflection. `decodeBytes` builds the method
 * names for those lookups from `keyBytes`, so `initKeys` must run in the companion `init` before
 * any decryption. The companion counters are shared by every instance and are rewritten on each
 * `equals`, `hashCode` and `toString` call.
 */
package analysis.request

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import com.zenmebex.internal.CipherState
import com.zenmebex.internal.ReflectionCache
import java.lang.reflect.Method
import kotlin.math.sign

class PropertyValue {
    /**
     * Gson uses this key to read and write the field by reflection, so renaming the Kotlin field
     * does not change the JSON name.
     */
    @SerializedName("property")
    private var property: String? = null

    override fun equals(other: Any?): Boolean {
        // `step` and `flowState` update the shared counters. Only the identity test and the later
        // checks decide the result, whichever parity branch runs.
        var seed = flowSeed
        val step = seed + 5
        flowState = step % 128
        if (step % 2 != 0) {
            if (this === other) {
                return true
            }
        } else {
            54 / 0
            if (this === other) {
                return true
            }
        }
        // The type check comes before the field comparison, so `other.property` is only read on a
        // `PropertyValue`.
        if (other !is PropertyValue) {
            seed += 71
            flowState = seed % 128
            seed % 2
            return false
        }
        // Kotlin `!=` on `String?` is null-aware, so two null properties count as equal, which
        // matches the 0 hash that `hashCode` gives for null.
        if (property != other.property) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // This rewrites `flowSeed` from `flowState`. With the starting values, `flowState` 1 gives
        // a step of 4, so `flowSeed` becomes 4; the hash itself ignores these counters.
        val step = flowState + 3
        var next = step % 128
        flowSeed = next
        step % 2
        val property = this.property
        var result = 0
        // A null property hashes to 0. Otherwise the String hash is used, which keeps equal
        // objects on equal hashes.
        if (property == null) {
            next += 83
            flowState = next % 128
            next % 2
        } else {
            result = property.hashCode()
        }
        return result
    }

    override fun toString(): String {
        val encrypted = intArrayOf(
            1504450135, 1987312528, 164194014, -1198460578, -75974197, 2005641173, -500348975, 1532503267,
            1500903585, 1509048051
        )
        // This sets how many decrypted characters are kept. A maximum fling velocity below 65536
        // shifts to 0, giving 18 of the 20 chars that 10 ints produce.
        val len = 18 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
        val out = arrayOfNulls<Any>(1)
        decryptString(encrypted, len, out)
        // The result is the decrypted prefix, then the raw property (the text "null" when it is
        // unset), then a closing parenthesis.
        val text = (out[0] as String).intern() + property + ")"
        // The text is returned only when `flowSeed + 45` is odd. With `flowSeed` at its starting 0
        // the step is 45, so it returns.
        val step = flowSeed + 45
        flowState = step % 128
        if (step % 2 != 0) {
            return text
        }
        throw NullPointerException()
    }

    companion object {
        /**
         * `keyBytes` feeds `decodeBytes` and is filled by `initKeys`. `index`, `offset`,
         * `flowSeed` and `flowState` are counters kept modulo 128 and shared across all instances.
         */
        private var keyBytes: ByteArray? = null
        private var mask = 0
        private var index = 0
        private var offset = 0
        private var flowSeed = 0
        private var flowState = 0
        private var table: IntArray? = null

        init {
            // `initKeys` runs first so that `keyBytes` is set before anything can call
            // `decodeBytes`.
            initKeys()
            index = 0
            offset = 1
            flowSeed = 0
            flowState = 1
            // This is the raw key schedule. `decryptString` transforms each entry before use and
            // needs at least 18 entries, because the rounds read indices 0 to 15 and the final
            // step reads 16 and 17.
            table = intArrayOf(
                -2045180447,
                182863543,
                1974580956,
                16042153,
                -1759271327,
                1623907261,
                937065451,
                730618750,
                1755152377,
                230565943,
                -1959958645,
                -521763933,
                551695544,
                849040258,
                1254816990,
                1619108662,
                1286600164,
                -2100901368
            )
        }

        // Decrypts pairs of ints with an 18-entry key schedule and 16 Feistel rounds;
        // the round function and key transform are looked up reflectively and cached.
        private fun decryptString(encrypted: IntArray, len: Int, result: Array<Any?>) {
            val cipher = CipherState()
            val array = CharArray(4)
            val chars = CharArray(encrypted.size * 2)
            // This first pass maps each `table` entry through the cached reflective method. Its
            // only later use is the size of `keysArray`.
            var keys = table
            if (keys != null) {
                val length = keys.size
                val res = IntArray(length)
                val x = index + 3
                offset = x % 128
                x % 2
                for (i in 0 until length) {
                    val key = keys[i]
                    val value = try {
                        val args = arrayOf<Any?>(key)
                        val cache = ReflectionCache.methodCache
                        // The method is resolved once, stored under this int key, and reused, so
                        // later calls skip both the class load and `decodeBytes`.
                        var method = cache[-132022066]
                        if (method == null) {
                            val loaded = ReflectionCache.loadClass(
                                Drawable.resolveOpacity(0, 0).toChar(),
                                47 - TextUtils.indexOf("", '0'), 2202 - Color.red(0)
                            ) as Class<*>
                            val zero: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeBytes(zero, zero.toInt(), (zero + 1).toByte(), name)
                            method = loaded.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-132022066] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (t: Throwable) {
                        // Reflection wraps the invoked method's exceptions. Rethrowing the cause
                        // lets callers see the original exception.
                        throw t.cause ?: t
                    }
                    res[i] = value
                }
                keys = res
            }
            // `keysArray` takes its size from the transformed schedule, which has 18 entries for
            // the shown `table`.
            val keysArray = IntArray(keys!!.size)
            var source = table
            if (source != null) {
                val x = offset + 63
                index = x % 128
                val length: Int
                val res: IntArray
                var i: Int
                // On the first call `offset` is 3, so x is 66, which is even. The loop then starts
                // at entry 0 and `index` becomes 66.
                if (x % 2 != 0) {
                    length = source.size
                    res = IntArray(length)
                    i = 1
                } else {
                    length = source.size
                    res = IntArray(length)
                    i = 0
                }
                while (i < length) {
                    val y = offset + 23
                    index = y % 128
                    // Both branches read the same cache entry. Once it is filled, the branch
                    // changes nothing about the value stored in `res[i]`.
                    if (y % 2 != 0) {
                        val key = source[i]
                        val value = try {
                            val args = arrayOf<Any?>(key)
                            val cache = ReflectionCache.methodCache
                            var method = cache[-132022066]
                            if (method == null) {
                                val first = (Process.myTid() shr 22).toChar()
                                val second = 47 - TextUtils.indexOf("", '0', 0, 0)
                                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                                val loaded = ReflectionCache.loadClass(
                                    first, second,
                                    2203 - elapsedRealtimeNanos.sign
                                ) as Class<*>
                                val zero: Byte = 0
                                val name = arrayOfNulls<Any>(1)
                                decodeBytes(zero, zero.toInt(), (zero + 1).toByte(), name)
                                method = loaded.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                cache[-132022066] = method
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (t: Throwable) {
                            throw t.cause ?: t
                        }
                        res[i] = value
                    } else {
                        val key = source[i]
                        val value = try {
                            val args = arrayOf<Any?>(key)
                            val cache = ReflectionCache.methodCache
                            var method = cache[-132022066]
                            if (method == null) {
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                val first = (1 - elapsedRealtime.sign).toChar()
                                val second = 48 - View.resolveSizeAndState(0, 0, 0)
                                val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                                val loaded = ReflectionCache.loadClass(
                                    first, second,
                                    2201 - packedPosition.sign
                                ) as Class<*>
                                val zero: Byte = 0
                                val name = arrayOfNulls<Any>(1)
                                decodeBytes(zero, zero.toInt(), (zero + 1).toByte(), name)
                                method = loaded.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                cache[-132022066] = method
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (t: Throwable) {
                            throw t.cause ?: t
                        }
                        res[i] = value
                    }
                    i++
                }
                source = res
            }
            // The second transformed schedule becomes the working keys, so `keysArray` holds the
            // reflectively mapped values and not the raw `table`.
            System.arraycopy(source, 0, keysArray, 0, keysArray.size)
            cipher.position = 0
            while (true) {
                val position = cipher.position
                if (position >= encrypted.size) {
                    break
                }
                // Each block is two ints split into four 16-bit chars. `toChar` keeps the low 16
                // bits, and `shr 16` supplies the high half.
                array[0] = (encrypted[position] shr 16).toChar()
                array[1] = encrypted[position].toChar()
                array[2] = (encrypted[position + 1] shr 16).toChar()
                array[3] = encrypted[position + 1].toChar()
                // Chars are unsigned, so rejoining them restores the original int. For example, -1
                // splits into 0xFFFF and 0xFFFF, and (0xFFFF shl 16) + 0xFFFF is -1 again as an
                // Int.
                cipher.left = (array[0].code shl 16) + array[1].code
                cipher.right = (array[2].code shl 16) + array[3].code
                // `swapKeys` is applied once before the rounds and again after the output chars
                // are formed, so it runs twice on `keysArray` for each block.
                CipherState.swapKeys(keysArray)
                for (round in 0 until 16) {
                    // Each round XORs the left half with that round's key and mixes it. The
                    // reflective call then takes the mixed value with `cipher` and returns the new
                    // right half, and the old right half moves to the left.
                    cipher.left = cipher.left xor keysArray[round]
                    val mixed = CipherState.scramble(cipher.left)
                    val value = try {
                        val args = arrayOfNulls<Any>(4)
                        args[3] = cipher
                        args[2] = cipher
                        args[1] = mixed
                        args[0] = cipher
                        val cache = ReflectionCache.methodCache
                        var method = cache[-598998207]
                        if (method == null) {
                            val first = ((ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 41401).toChar()
                            val second = (ViewConfiguration.getWindowTouchSlop() shr 8) + 43
                            val elapsedCpuTime = Process.getElapsedCpuTime()
                            val loaded = ReflectionCache.loadClass(
                                first, second,
                                elapsedCpuTime.sign + 767
                            ) as Class<*>
                            val zero: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeBytes(zero, zero.toInt(), (zero + 2).toByte(), name)
                            method = loaded.getMethod(
                                name[0] as String, Any::class.java, Int::class.javaPrimitiveType,
                                Any::class.java, Any::class.java
                            )
                            cache[-598998207] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                    cipher.left = cipher.right
                    cipher.right = value
                }
                // This undoes the exchange from the last round, then mixes in keys 16 and 17, so
                // both halves are finished before they are split.
                val previousLeft = cipher.left
                val swappedLeft = cipher.right
                cipher.left = swappedLeft
                cipher.right = previousLeft
                val finalRight = previousLeft xor keysArray[16]
                cipher.right = finalRight
                val finalLeft = swappedLeft xor keysArray[17]
                cipher.left = finalLeft
                // `ushr` takes the top 16 bits without sign spreading. `toChar` on the same int
                // keeps the bottom 16 bits.
                array[0] = (finalLeft ushr 16).toChar()
                array[1] = finalLeft.toChar()
                array[2] = (finalRight ushr 16).toChar()
                array[3] = finalRight.toChar()
                CipherState.swapKeys(keysArray)
                val outPosition = cipher.position
                // Output goes to `position * 2`. A block at position 2 fills chars 4 to 7, so the
                // writes stay contiguous only while the position moves by two ints per block.
                chars[outPosition * 2] = array[0]
                chars[outPosition * 2 + 1] = array[1]
                chars[outPosition * 2 + 2] = array[2]
                chars[outPosition * 2 + 3] = array[3]
                // advances the block position
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = cipher
                    args[0] = cipher
                    val cache = ReflectionCache.methodCache
                    var method = cache[2060439031]
                    if (method == null) {
                        val loaded = ReflectionCache.loadClass(
                            (ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
                            View.resolveSize(0, 0) + 45,
                            (ViewConfiguration.getTouchSlop() shr 8) + 2359
                        ) as Class<*>
                        val zero: Byte = 0
                        val name = arrayOfNulls<Any>(1)
                        decodeBytes(zero, zero.toInt(), zero, name)
                        method = loaded.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[2060439031] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
            }
            // Only the first `len` chars are kept. With 10 encrypted ints and `len` at 18, the
            // last two decrypted chars are dropped.
            result[0] = String(chars, 0, len)
        }

        private fun initKeys() {
            keyBytes = byteArrayOf(11, -75, 94, 102)
            mask = 31
        }

        private fun decodeBytes(
            cipherVer: Byte,
            len: Int,
            k1: Byte,
            outStr: Array<Any?>
        ) {
            // The first output byte is 114 minus `k1`. Each later byte is the previous byte minus
            // the next `keyBytes` entry, read from index 3 * `len` + 4 onward.
            val firstByte = 114 - k1
            val magic = keyBytes
            var iv: Int = 3 * len + 4
            // The output length is 1 - 4 * `cipherVer`. Every call here passes 0, which gives a
            // single byte.
            val size = 1 - cipherVer * 4
            val array = ByteArray(size)
            var prev = size - 1
            var step = 0
            var index: Int
            val endIndex: Int
            var done = false
            if (magic == null) {
                step = iv
                index = 0
                endIndex = prev
            } else {
                // With a one-byte array, `endIndex` is 0, so `done` is set and the loop never
                // reads `keyBytes`.
                array[0] = firstByte.toByte()
                index = 1
                endIndex = prev
                if (0 == endIndex) {
                    done = true
                } else {
                    step = magic[iv].toInt()
                    prev = firstByte
                }
            }
            if (!done) {
                while (true) {
                    iv++
                    val current = index
                    prev += -step
                    array[current] = prev.toByte()
                    index = current + 1
                    if (current == endIndex) {
                        break
                    }
                    step = magic!![iv].toInt()
                }
            }
            // ISO-8859-1 maps each byte to exactly one char, so the string length equals the byte
            // count.
            outStr[0] = String(array, Charsets.ISO_8859_1)
        }
    }
}
