/*
 * Holds four button options with defaults and gives them value equality, a matching hash and a
 * text form. equals and hashCode use the same four fields in the same order, so equal settings
 * always hash alike. toString joins the field values with text pieces that the companion's decrypt
 * rebuilds at call time from packed int arrays and an 18-entry key table. decrypt reaches its
 * helper methods through invokeCached. invokeCached finds each method by int key once through
 * reflection and then reuses it from ReflectionCache.methodCache.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Color
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.internal.CipherState
import com.zenmebex.internal.ReflectionCache
import java.lang.reflect.Method
import com.zenmebex.liveness.sdk.R

/**
 * Settings of a button.
 * @property faceConfig the default is [AuthType.ColorResource]
 * @property threshold the default is 100
 * @property quality the default is 80
 * @property isEnabled the default is false
 */
class ButtonSettings(
    val faceConfig: AuthType = AuthType.ColorResource(R.color.defaultColor),
    val threshold: Int? = 100,
    val quality: Int = 80,
    val isEnabled: Boolean = false
) {

    /**
     * Checks identity first, then the type, then each field, and returns false at the first
     * mismatch. faceConfig is compared with AuthType's own equals. A null threshold equals only
     * another null threshold.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ButtonSettings) {
            return false
        }
        if (this.faceConfig != other.faceConfig) {
            return false
        }
        if (this.threshold != other.threshold) {
            return false
        }
        if (this.quality != other.quality) {
            return false
        }
        if (this.isEnabled != other.isEnabled) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Folds the fields together with multiplier 31. A null threshold counts as 0, and
        // isEnabled counts as 1 or 0. Int overflow wraps silently. Example with the defaults and a
        // faceConfig hash of 0: (0*31+100)*31+80 = 3180, then 3180*31+0 = 98580.
        val iHashCode = (this.faceConfig.hashCode() * 31) + (this.threshold?.hashCode() ?: 0)
        val iQuality = (iHashCode * 31) + this.quality
        return (iQuality * 31) + (if (this.isEnabled) 1 else 0)
    }

    override fun toString(): String {
        // Each piece's length argument must not exceed twice its array size, because decrypt
        // writes two chars per int. Here 16 ints give 32 chars.
        val strPrefix = decrypt(
            intArrayOf(
                369705080, -1774900975, 1476089925, -1767326432, -1643126487, -891692866, 83064888, -1657298314,
                812618135, 1265300137, -847963468, 656714650, 1925519857, 1845334555, 840681437, 1757282059
            ),
            (ViewConfiguration.getScrollBarSize() shr 8) + 32
        ).intern()
        val strValueOf = this.faceConfig.toString()
        val uptimeMillis = SystemClock.uptimeMillis()
        val str = decrypt(
            intArrayOf(
                -2029182424, 321151728, 812618135, 1265300137, -847963468, 656714650, -2043271648, 1094578791,
                1596501213, -720460346, -133550239, -79687179
            ),
            (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1) + 21
        ).intern()
        // Calling toString on the nullable Int yields "null" when threshold is null, so the text
        // form never throws here.
        val strValueOf2 = this.threshold.toString()
        // Color.argb of all zeros is 0, so the length is 20, exactly the 20 chars that 10 ints
        // produce.
        val str2 = decrypt(
            intArrayOf(
                97305506, -1517500652, -2060145476, -2412098, 411328706, 451057817, -754851006, -1733515954,
                -899486999, 688631878
            ),
            20 - Color.argb(0, 0, 0, 0)
        ).intern()
        val i = this.quality
        // TextUtils.indexOf finds nothing in an empty string and returns -1, so the length is 16,
        // matching the 16 chars from 8 ints.
        val str3 = decrypt(
            intArrayOf(-2029182424, 321151728, 1288147148, 1556786287, -2060145476, -2412098, 398944350, 1183730445),
            15 - TextUtils.indexOf("", '0', 0)
        ).intern()
        return strPrefix + strValueOf + str + strValueOf2 + str2 + i + str3 + this.isEnabled + ")"
    }

    companion object {
        /**
         * nameBytes and nameSeed are set once in init and are read only by decodeName and
         * invokeCached.
         */
        private var nameBytes: ByteArray? = null
        private var nameSeed = 0
        /**
         * Eighteen keys: decrypt uses entries 0 to 15 in its rounds, and 16 and 17 in the final
         * step.
         */
        private val keyTable = intArrayOf(
            1508845921, -976364898, 82785129, -1094675616, -1890830161, -283403698, -1265941940,
            -1834243171, 1954061438, -1101613241, -518995678, -892380769, -12637548, -223982454, 1576826722,
            679415533, 2052934385, -1246483367
        )

        init {
            nameBytes = byteArrayOf(91, -66, -77, -12)
            nameSeed = 15
        }

        // Builds the name of a reflectively looked-up method from the name table.
        private fun decodeName(start: Int, offset: Int, count: Int): String {
            val table = nameBytes
            // The result has count*2+1 chars. The first char is 114-start, and each later char
            // adds the next byte of nameBytes, starting at index offset*4+4. With count 0, the
            // loop returns after one char without reading the table.
            val size = count * 2 + 1
            var value = 114 - start
            var position = offset * 4 + 4
            val bytes = ByteArray(size)
            if (table == null) {
                value = position + size
                position++
            }
            var index = 0
            while (true) {
                val next = index + 1
                bytes[index] = value.toByte()
                if (next == size) {
                    // Masking with 0xff turns each signed byte into a char in the range 0..255.
                    return String(CharArray(size) { (bytes[it].toInt() and 0xff).toChar() })
                }
                val step = table!![position]
                position++
                index = next
                value += step
            }
        }

        // Looks up (and caches) a static method by key and invokes it, rethrowing the underlying cause on failure.
        private fun invokeCached(
            key: Int,
            mask: Int,
            parameterTypes: Array<Class<*>>,
            args: Array<Any?>,
            loadOwner: () -> Any?
        ): Any? {
            try {
                val cache = ReflectionCache.methodCache
                // A cache hit skips class loading and name decoding, so loadOwner runs only on the
                // first call for a given key.
                var method = cache[key]
                if (method == null) {
                    val owner = loadOwner() as Class<*>
                    // start keeps the bits of nameSeed that lie inside mask, and offset is start
                    // minus mask. With nameSeed 15 and mask 1, start is 1 and offset is 0.
                    val start = nameSeed and mask
                    val offset = start - mask
                    method = owner.getMethod(decodeName(start, offset, offset), *parameterTypes)
                    cache[key] = method
                }
                // The method is invoked with a null receiver, so it must be static.
                return (method as Method).invoke(null, *args)
            } catch (e: Throwable) {
                // Reflection wraps exceptions thrown by the target method. Rethrowing the cause
                // brings back the original error, and an exception with no cause is rethrown as it
                // is.
                throw e.cause ?: e
            }
        }

        // Decodes a text of the given length from the packed int data using the key table.
        private fun decrypt(data: IntArray, length: Int): String {
            val state = CipherState()
            val block = CharArray(4)
            val output = CharArray(data.size * 2)

            // The first pass only determines the size of the key buffer.
            var table = keyTable
            val firstPass = IntArray(table.size)
            for (index in table.indices) {
                // Both loops use key -132022066. Once this loop has cached the method, the second
                // loop's lambda is not called.
                firstPass[index] = invokeCached(-132022066, 1, arrayOf(Int::class.java), arrayOf(table[index])) {
                    ReflectionCache.loadClass(
                        ((Process.getThreadPriority(0) + 20) shr 6).toChar(),
                        48 - Color.green(0),
                        2202 - Color.green(0)
                    )
                } as Int
            }
            table = firstPass

            val keys = IntArray(table.size)
            val source = keyTable
            val transformed = IntArray(source.size)
            for (index in source.indices) {
                transformed[index] = invokeCached(-132022066, 1, arrayOf(Int::class.java), arrayOf(source[index])) {
                    val type = ExpandableListView.getPackedPositionType(0L).toChar()
                    val threadTime = SystemClock.currentThreadTimeMillis()
                    ReflectionCache.loadClass(
                        type,
                        (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1) + 47,
                        ((Process.getThreadPriority(0) + 20) shr 6) + 2202
                    )
                } as Int
            }
            // transformed and keys both have keyTable's 18 entries, so the copy fills keys
            // completely.
            System.arraycopy(transformed, 0, keys, 0, table.size)

            state.position = 0
            // Each pass treats two ints as one 64-bit block, so data needs an even size. Nothing
            // in this loop's own lines advances state.position. Only the calls that receive state
            // can move it, and the loop ends once it reaches data.size.
            while (true) {
                val position = state.position
                if (position >= data.size) {
                    break
                }
                block[0] = (data[position] shr 16).toChar()
                block[1] = data[position].toChar()
                block[2] = (data[position + 1] shr 16).toChar()
                block[3] = data[position + 1].toChar()
                // Splitting into 16-bit chars and joining them again rebuilds the original int, so
                // data[position] becomes state.left unchanged.
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                CipherState.prepare(keys)
                // Each round XORs the left half with its key and mixes it. It passes the result to
                // the reflective call, then moves right into left and the call's result into
                // right.
                for (round in 0 until 16) {
                    state.left = state.left xor keys[round]
                    val mixed = CipherState.scramble(state.left)
                    val result = invokeCached(
                        -598998207,
                        2,
                        arrayOf(Any::class.java, Int::class.java, Any::class.java, Any::class.java),
                        arrayOf(state, mixed, state, state)
                    ) {
                        ReflectionCache.loadClass(
                            (TextUtils.indexOf("", "") + 41401).toChar(),
                            (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 43,
                            ExpandableListView.getPackedPositionChild(0L) + 769
                        )
                    } as Int
                    state.left = state.right
                    state.right = result
                }
                // Swapping back undoes the last round's exchange before keys 16 and 17 are XORed
                // into the halves.
                val left = state.left
                val right = state.right
                state.left = right
                state.right = left
                val newRight = left xor keys[16]
                state.right = newRight
                val newLeft = keys[17] xor right
                state.left = newLeft
                block[0] = (newLeft ushr 16).toChar()
                block[1] = newLeft.toChar()
                block[2] = (newRight ushr 16).toChar()
                block[3] = newRight.toChar()
                CipherState.prepare(keys)
                // The block at int index p lands at chars 2p to 2p+3 of output, so input and
                // output keep the same order.
                val offset = state.position * 2
                output[offset] = block[0]
                output[offset + 1] = block[1]
                output[offset + 2] = block[2]
                output[offset + 3] = block[3]
                invokeCached(2060439031, 0, arrayOf(Any::class.java, Any::class.java), arrayOf(state, state)) {
                    ReflectionCache.loadClass(
                        KeyEvent.keyCodeFromString("").toChar(),
                        TextUtils.getCapsMode("", 0, 0) + 45,
                        TextUtils.lastIndexOf("", '0') + 2360
                    )
                }
            }
            // Chars past length, such as padding from the last block, are dropped.
            return String(output, 0, length)
        }
    }
}
