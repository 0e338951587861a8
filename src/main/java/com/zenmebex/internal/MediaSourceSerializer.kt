/*
 * Turns MediaSource values into Gson JSON trees, with one JsonObject layout for each of the three
 * handled subtypes and JsonNull for a null source. serialize hands the value to serializeSource,
 * which picks serializeUri, serializeUrl or serializeFile. Each of those builds its property
 * names, and one string value, at run time through decryptString or decryptBlocks. Both decoders
 * call helper methods found by reflection through ReflectionCache, cache them by an int key, and
 * build their names with decodeMethodName from nameBytes. All calls share the companion's
 * counters, nameBytes and roundKeys, and the companion init must fill nameBytes before any decoder
 * runs.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.zenmebex.liveness.sdk.core.model.MediaSource
import java.lang.reflect.Method
import java.lang.reflect.Type
import kotlin.math.sign

/**
 * Gson calls this for each value it is given to serialize. The class keeps no instance state, so
 * every instance shares the companion's counters and caches.
 */
class MediaSourceSerializer : JsonSerializer<Any> {

    /**
     * The result comes from serializeSource, and typeOfSrc is passed along but never used to
     * choose a branch. A non-null src that is not a MediaSource fails the cast with
     * ClassCastException before any JSON is built.
     */
    override fun serialize(src: Any?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        // Worked trace from the initial values: serializeCounter 0 gives step 55 and
        // serializeParity 55. Because 55 is odd, marker is 47, the check at the end does not
        // throw, and serializeCounter becomes (55 + 83) % 128 = 10.
        val step = serializeCounter + 55
        serializeParity = step % 128
        val marker = if (step % 2 == 0) 52 else 47
        // The element is built before the marker check, so serializing happens even on the path
        // that throws afterwards.
        val element = serializeSource(context, src as MediaSource?, typeOfSrc)
        if (marker == 52) {
            throw ArithmeticException("/ by zero")
        }
        // The modulo keeps the counter in 0..127. The next call starts from this value, so results
        // depend on how many calls came before in the process.
        serializeCounter = (serializeParity + 83) % 128
        return element
    }


    /**
     * The companion holds all shared state: the method-name bytes, the step counters and the key
     * material. Its init runs before any of its members are used.
     */
    private companion object {

        /**
         * decodeMethodName reads these bytes as running deltas, and every reflective lookup reads
         * bytes[2] as its length and offset. The array must therefore be filled before the first
         * cache miss.
         */
        private var nameBytes: ByteArray? = null
        private var nameBytesSeed = 0

        /**
         * Kotlin runs companion initializers in declaration order. Because this block runs before
         * the counters below are initialized, it must not read them.
         */
        init {
            initNameBytes()
        }

        // Counters that drive the generated branch checks
        private var decodeCounter = 0
        /**
         * Every update writes a sum modulo 128, so all four stay in 0..127. Whether that sum is
         * even then chooses the branch at each check.
         */
        private var decodeParity = 1
        private var serializeCounter = 0
        private var serializeParity = 1

        // Key material for decoding string literals
        private var keyMaskLong = 7306645764130280347L
        private var keyMaskInt = 916001691
        private var keyMaskChar = '\u6680'
        /**
         * decryptBlocks reads this array as the source of its key schedule. Every entry is passed
         * through a reflective int-to-int call before use.
         */
        private var roundKeys: IntArray? = intArrayOf()

        /**
         * Sets the byte table and its seed. It is called only from the companion init.
         */
        private fun initNameBytes() {
            nameBytes = byteArrayOf()
            nameBytesSeed = 177
        }

        // Decodes a string literal from its key strings into out[0]
        private fun decryptString(data: String?, mixKey: String?, seed: Char, baseKey: String?, shift: Int, out: Array<Any?>) {
            // The result is built one character per data character. Each output character mixes
            // the data character with a key character that a chain of four reflective helpers
            // updates through a shared DecodeState. baseKey seeds the key state, mixKey seeds the
            // mix state, seed alters the first key character and shift alters the third mix
            // character.
            val baseChars: CharArray?
            if (baseKey == null) {
                baseChars = null
            } else {
                baseChars = baseKey.toCharArray()
                // The counter updates here and below only steer which branch the parity checks
                // take. They do not change the decoded text.
                decodeParity = (decodeCounter + 111) % 128
            }
            val mixChars: CharArray?
            if (mixKey != null) {
                val step = decodeCounter + 3
                decodeParity = step % 128
                if (step % 2 == 0) {
                    mixKey.toCharArray()
                    throw ArithmeticException("/ by zero")
                }
                mixChars = mixKey.toCharArray()
            } else {
                mixChars = null
            }
            val dataChars: CharArray?
            if (data != null) {
                val step = decodeParity + 77
                decodeCounter = step % 128
                if (step % 2 != 0) {
                    data.toCharArray()
                    throw NullPointerException()
                }
                dataChars = data.toCharArray()
            } else {
                dataChars = null
            }
            // DecodeState carries the loop index and the current key character between this method
            // and the reflective helpers, which read and write it.
            val state = DecodeState()
            // The three !! casts make data, mixKey and baseKey required. A null in any of them
            // ends the call with NullPointerException before the loop starts.
            val length = baseChars!!.size
            val keyState = CharArray(length)
            val mixLength = mixChars!!.size
            val mixState = CharArray(mixLength)
            // The copies are what this method changes, so the caller's key strings are never
            // modified.
            System.arraycopy(baseChars, 0, keyState, 0, length)
            System.arraycopy(mixChars, 0, mixState, 0, mixLength)
            keyState[0] = (keyState[0].code xor seed.code).toChar()
            // mixState needs at least three characters and keyState at least one. Otherwise these
            // index writes throw ArrayIndexOutOfBoundsException.
            mixState[2] = (mixState[2].code + shift.toChar().code).toChar()
            val dataLength = dataChars!!.size
            val result = CharArray(dataLength)
            state.index = 0
            // The loop ends only when state.index reaches dataLength, and this method advances the
            // index only at the bottom of each pass.
            while (state.index < dataLength) {
                // This cache is shared across all decoders, so each helper is looked up by
                // reflection once per process and reused afterwards.
                val cache = ReflectionCache.methodCache
                val firstIndex = try {
                    var method = cache[-949388321]
                    if (method == null) {
                        // The owner class comes from ReflectionCache.loadClass, using a char and
                        // two ints computed from platform calls.
                        val owner = ReflectionCache.loadClass(
                            (KeyEvent.getDeadChar(0, 0) + 58282).toChar(),
                            36 - TextUtils.indexOf("", '0'),
                            1806 - (ViewConfiguration.getScrollBarSize() shr 8)
                        ) as Class<*>
                        val bytes = nameBytes!!
                        val first = bytes[2]
                        val last = (bytes[2] - 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(first.toInt(), (first.toInt() or 0x34).toByte().toShort(), last.toInt(), name)
                        // The helper is a static method that takes one Object. Invoking it with a
                        // null receiver passes state as that argument.
                        method = owner.getMethod(name[0] as String, Any::class.java)
                        cache.put(-949388321, method)
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    // Method.invoke wraps any helper exception in InvocationTargetException.
                    // Rethrowing the cause makes callers see the original exception, and the whole
                    // Throwable is rethrown when there is no cause.
                    throw e.cause ?: e
                }
                // secondIndex chooses which key and mix slots are overwritten at the end of this
                // pass. firstIndex chooses which mix character is read.
                val secondIndex = try {
                    var method = cache[796049249]
                    if (method == null) {
                        val ownerChar = (MotionEvent.axisFromString("") + 1).toChar()
                        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                        val elapsedRealtimeNanos1 = SystemClock.elapsedRealtimeNanos()
                        val owner = ReflectionCache.loadClass(
                            ownerChar,
                            44 - elapsedRealtimeNanos.sign,
                            683 - elapsedRealtimeNanos1.sign
                        ) as Class<*>
                        val bytes = nameBytes!!
                        val first = bytes[2]
                        val last = (bytes[2] - 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(first.toInt(), (first.toInt() or 0x35).toByte().toShort(), last.toInt(), name)
                        method = owner.getMethod(name[0] as String, Any::class.java)
                        cache.put(796049249, method)
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The key slot cycles through indices 0..3, so keyState must have at least four
                // characters. For example, the fifth character (index 4) uses keyState[0] again.
                val mixed = keyState[state.index % 4].code * 32718
                val mixChar = mixState[firstIndex]
                // This helper returns nothing here and works only through state. The next steps
                // then read state.current.
                try {
                    var method = cache[-1746602943]
                    if (method == null) {
                        val ownerChar = ((ViewConfiguration.getScrollDefaultDelay() shr 16) + 59959).toChar()
                        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                        val owner = ReflectionCache.loadClass(
                            ownerChar,
                            zoomControlsTimeout.sign + 52,
                            921 - KeyEvent.normalizeMetaState(0)
                        ) as Class<*>
                        val bytes = nameBytes!!
                        val first = bytes[2]
                        val last = (bytes[2] - 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(first.toInt(), (first.toInt() or 0x36).toByte().toShort(), last.toInt(), name)
                        method = owner.getMethod(
                            name[0] as String,
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        cache.put(-1746602943, method)
                    }
                    (method as Method).invoke(null, state, mixed, mixChar.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val nextMixed = keyState[secondIndex].code * 32718
                val nextChar = mixState[firstIndex]
                // The fourth helper turns a key product and a mix character into the new mix
                // character for slot secondIndex.
                val decoded = try {
                    var method = cache[1566419377]
                    if (method == null) {
                        val ownerChar = (View.MeasureSpec.getSize(0) + 55052).toChar()
                        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                        val owner = ReflectionCache.loadClass(
                            ownerChar,
                            zoomControlsTimeout.sign + 38,
                            AndroidCharacter.getMirror('0').code + 1071
                        ) as Class<*>
                        val first = nameBytes!![2]
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(first.toInt(), first.toShort(), (first - 1).toByte().toInt(), name)
                        method = owner.getMethod(
                            name[0] as String,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        cache.put(1566419377, method)
                    }
                    (method as Method).invoke(null, nextMixed, nextChar.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Writing both states back makes later characters depend on all earlier ones.
                // Decoding must therefore run in order from index 0.
                mixState[secondIndex] = decoded
                keyState[secondIndex] = state.current
                val position = state.index
                // The output character is the data character XORed with the updated key slot and
                // with values derived from the three key-mask fields. Only the low 16 bits survive
                // the final toChar.
                val combined = (dataChars[position].code xor keyState[secondIndex].code).toLong() xor
                    (keyMaskLong xor 0x65666b9c3699139bL) xor
                    (keyMaskInt.toLong() xor 0x65666b9c3699139bL).toInt().toLong() xor
                    (keyMaskChar.code.toLong() xor 0x65666b9c3699139bL).toInt().toChar().code.toLong()
                result[position] = combined.toInt().toChar()
                // This is the only place that advances the index in this method, so every pass
                // must reach it for the loop to end.
                state.index = position + 1
                decodeCounter = (decodeParity + 33) % 128
            }
            // The caller reads the decoded text from out[0]. The method returns it this way rather
            // than through a return value.
            out[0] = String(result)
        }

        // Decodes a string packed into 32-bit blocks into out[0]
        private fun decryptBlocks(blocks: IntArray, length: Int, out: Array<Any?>) {
            // The decoder works on pairs of ints. Each pair is treated as a left and right 32-bit
            // half, run through a 16-round Feistel network keyed by a schedule built from
            // roundKeys, and written out as four chars. Only the first length chars are returned.
            val state = CipherState()
            val chars = CharArray(4)
            // Each int yields two chars. So output has room for blocks.size * 2 chars, and length
            // must not exceed that or the final String constructor throws.
            val output = CharArray(blocks.size * 2)
            var keys = roundKeys
            if (keys != null) {
                val source: IntArray = keys
                val size = source.size
                val converted = IntArray(size)
                for (i in 0 until size) {
                    val key = source[i]
                    // Every entry is passed through one cached reflective int-to-int helper. From
                    // this first converted copy, only its size is used below, to size the
                    // schedule.
                    converted[i] = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-132022066]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                View.MeasureSpec.getSize(0).toChar(),
                                (ViewConfiguration.getJumpTapTimeout() shr 16) + 48,
                                (ViewConfiguration.getFadingEdgeLength() shr 16) + 2202
                            ) as Class<*>
                            val bytes = nameBytes!!
                            val first = bytes[2]
                            val last = bytes[2]
                            val name = arrayOfNulls<Any>(1)
                            decodeMethodName(first.toInt(), (first.toInt() or 0x30).toByte().toShort(), (last - 1).toByte().toInt(), name)
                            method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache.put(-132022066, method)
                        }
                        (method as Method).invoke(null, key) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                // From here on keys holds the converted copy, and its size sets keyCount.
                keys = converted
            }
            val keyCount = keys!!.size
            val schedule = IntArray(keyCount)
            var sourceKeys = roundKeys
            if (sourceKeys != null) {
                val original: IntArray = sourceKeys
                // The parity of this sum sets whether conversion starts at index 0 or 1, and the
                // loop below checks parity again on every pass.
                val start = decodeCounter + 109
                decodeParity = start % 128
                val converted: IntArray
                var index: Int
                val count: Int
                if (start % 2 == 0) {
                    count = original.size
                    converted = IntArray(count)
                    index = 1
                } else {
                    count = original.size
                    converted = IntArray(count)
                    index = 0
                }
                // The index advances only on the odd-parity path, so every entry is converted one
                // at a time on that path.
                while (index < count) {
                    val step = decodeCounter + 113
                    decodeParity = step % 128
                    if (step % 2 == 0) {
                        val key = original[index]
                        converted[index] = try {
                            val cache = ReflectionCache.methodCache
                            var method = cache[-132022066]
                            if (method == null) {
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                val ownerChar = (elapsedRealtime.sign - 1).toChar()
                                val ownerLength = 48 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
                                val minVolume = AudioTrack.getMinVolume()
                                val owner = ReflectionCache.loadClass(
                                    ownerChar,
                                    ownerLength,
                                    2202 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1)
                                ) as Class<*>
                                val bytes = nameBytes!!
                                val first = bytes[2]
                                val last = (bytes[2] - 1).toByte()
                                val name = arrayOfNulls<Any>(1)
                                decodeMethodName(first.toInt(), (first.toInt() or 0x30).toByte().toShort(), last.toInt(), name)
                                method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                cache.put(-132022066, method)
                            }
                            (method as Method).invoke(null, key) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        throw ArithmeticException("/ by zero")
                    } else {
                        val key = original[index]
                        converted[index] = try {
                            val cache = ReflectionCache.methodCache
                            var method = cache[-132022066]
                            if (method == null) {
                                val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                                val scrollFriction = ViewConfiguration.getScrollFriction()
                                val owner = ReflectionCache.loadClass(
                                    (1 - elapsedCpuTime.sign).toChar(),
                                    49 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1),
                                    (ViewConfiguration.getPressedStateDuration() shr 16) + 2202
                                ) as Class<*>
                                val bytes = nameBytes!!
                                val first = bytes[2]
                                val last = (bytes[2] - 1).toByte()
                                val name = arrayOfNulls<Any>(1)
                                decodeMethodName(first.toInt(), (first.toInt() or 0x30).toByte().toShort(), last.toInt(), name)
                                method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                cache.put(-132022066, method)
                            }
                            (method as Method).invoke(null, key) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        index++
                    }
                }
                sourceKeys = converted
            }
            // The schedule receives the second converted copy. Rounds read indices 0..15 and the
            // final step reads 16 and 17, so keyCount must be at least 18.
            System.arraycopy(sourceKeys, 0, schedule, 0, keyCount)
            state.position = 0
            // This method never increments state.position itself. It moves only through the
            // reflective helper called at the end of each pass, which receives state.
            while (state.position < blocks.size) {
                var position = state.position
                decodeCounter = (decodeParity + 11) % 128
                // Splitting each int into high and low chars and joining them again keeps its 32
                // bits. For example, 0x00010002 becomes chars 1 and 2 and then left = (1 shl 16) +
                // 2. Reading blocks[position + 1] means blocks is read in pairs.
                chars[0] = (blocks[position] shr 16).toChar()
                chars[1] = blocks[position].toChar()
                chars[2] = (blocks[position + 1] shr 16).toChar()
                position++
                chars[3] = blocks[position].toChar()
                state.left = (chars[0].code shl 16) + chars[1].code
                state.right = (chars[2].code shl 16) + chars[3].code
                // prepareKeys is given the schedule before and after the rounds of each block. Any
                // change it makes to the schedule carries into the next block.
                CipherState.prepareKeys(schedule)
                // Each round XORs the left half with the round key, feeds it through roundFunction
                // and a reflective helper, and then swaps the halves. The new right half is the
                // helper's result.
                for (round in 0 until 16) {
                    decodeCounter = (decodeParity + 35) % 128
                    state.left = state.left xor schedule[round]
                    val mixed = CipherState.roundFunction(state.left)
                    // This helper receives state three times along with the round value. Its int
                    // result becomes the next right half.
                    val next = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-598998207]
                        if (method == null) {
                            val ownerChar = (41401 - Color.blue(0)).toChar()
                            val uptimeMillis = SystemClock.uptimeMillis()
                            val owner = ReflectionCache.loadClass(
                                ownerChar,
                                44 - uptimeMillis.sign,
                                768 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
                            ) as Class<*>
                            val bytes = nameBytes!!
                            val first = bytes[2]
                            val last = (bytes[2] - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeMethodName(first.toInt(), (first.toInt() or 0x2f).toByte().toShort(), last.toInt(), name)
                            method = owner.getMethod(
                                name[0] as String,
                                Any::class.java,
                                Int::class.javaPrimitiveType,
                                Any::class.java,
                                Any::class.java
                            )
                            cache.put(-598998207, method)
                        }
                        (method as Method).invoke(null, state, mixed, state, state) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    state.left = state.right
                    state.right = next
                }
                // The swap undoes the exchange made by the last round, as a Feistel network
                // requires, before the two final subkeys are applied.
                val left = state.left
                val swapped = state.right
                state.left = swapped
                state.right = left
                // schedule[16] whitens the former left half, and schedule[17] whitens the former
                // right half.
                val newRight = left xor schedule[16]
                state.right = newRight
                val newLeft = schedule[17] xor swapped
                state.left = newLeft
                // ushr shifts in zeros, so the high char holds exactly the top 16 bits even when
                // the half is negative.
                chars[0] = (newLeft ushr 16).toChar()
                chars[1] = newLeft.toChar()
                chars[2] = (newRight ushr 16).toChar()
                chars[3] = newRight.toChar()
                CipherState.prepareKeys(schedule)
                val offset = state.position
                // Chars go to offset * 2 through offset * 2 + 3. If the position steps by two per
                // pair, the four chars of each pair land next to the last ones: position 0 fills
                // 0..3 and position 2 fills 4..7.
                output[offset * 2] = chars[0]
                output[offset * 2 + 1] = chars[1]
                output[offset * 2 + 2] = chars[2]
                output[offset * 2 + 3] = chars[3]
                // This helper receives state twice and returns nothing. It is the only call after
                // the output writes that has state, so the loop's progress depends on it.
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[2060439031]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            TextUtils.getTrimmedLength("").toChar(),
                            AndroidCharacter.getMirror('0').code - 3,
                            2359 - TextUtils.indexOf("", "", 0)
                        ) as Class<*>
                        val bytes = nameBytes!!
                        val first = bytes[2]
                        val last = (bytes[2] - 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(first.toInt(), (first.toInt() or 0x31).toByte().toShort(), last.toInt(), name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache.put(2060439031, method)
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                decodeParity = (decodeCounter + 119) % 128
            }
            // Only the first length chars are kept. For example, two blocks fill four chars, and
            // length 3 returns the first three.
            val text = String(output, 0, length)
            val step = decodeParity + 125
            decodeCounter = step % 128
            // The text reaches the caller through out[0] only on the even branch.
            if (step % 2 == 0) {
                out[0] = text
                return
            }
            throw NullPointerException()
        }

        // Builds a reflective method name from nameBytes into out[0]
        private fun decodeMethodName(length: Int, start: Short, offset: Int, out: Array<Any?>) {
            // Builds a byte string of length * 2 + 1 bytes as running sums. The first byte is
            // start + 65, and each later byte adds the next nameBytes entry. Trace for length 2:
            // size is 5, and the bytes added come from nameBytes[offset + 5] through
            // nameBytes[offset + 8].
            val source = nameBytes
            var position = offset + 4
            var current = start + 65
            // length comes from a byte in every caller, so a negative value gives a size below
            // one. ByteArray then throws for a negative size, or the first write fails for size
            // zero.
            val size = length * 2 + 1
            val buffer = ByteArray(size)
            var index = -1
            val last = size - 1
            // With no table, the start value is replaced by last + position, and the !! in the
            // loop throws as soon as it needs a second byte.
            if (source == null) {
                current = last + position
                index = -1
            }
            while (true) {
                index++
                position++
                buffer[index] = current.toByte()
                if (index == last) {
                    // ISO-8859-1 maps each byte to the char of the same value, so every byte
                    // becomes exactly one character of the method name.
                    out[0] = String(buffer, Charsets.ISO_8859_1)
                    return
                }
                // position was incremented before this read, so the first delta comes from offset
                // + 5 and not offset + 4.
                current += source!![position]
            }
        }

        /**
         * The branch is chosen by the runtime subtype of source alone, and type is never read.
         */
        private fun serializeSource(context: JsonSerializationContext?, source: MediaSource?, type: Type?): JsonElement {
            // Only UriSource, UrlSource and FileSource are handled. Any other subtype ends in
            // NoWhenBranchMatchedException rather than a fallback object.
            return when (source) {
                is MediaSource.UriSource -> {
                    val step = serializeParity + 49
                    serializeCounter = step % 128
                    if (step % 2 != 0) {
                        serializeUri(context, source)
                        throw NullPointerException()
                    }
                    serializeUri(context, source)
                }
                is MediaSource.UrlSource -> serializeUrl(context, source)
                is MediaSource.FileSource -> {
                    val element = serializeFile(context, source)
                    serializeParity = (serializeCounter + 9) % 128
                    element
                }
                // A null source is written as JSON null on the odd path. Gson therefore emits null
                // and no object.
                null -> {
                    val step = serializeCounter + 29
                    serializeParity = step % 128
                    if (step % 2 == 0) {
                        throw NullPointerException()
                    }
                    val element: JsonElement = JsonNull.INSTANCE
                    serializeParity = (serializeCounter + 33) % 128
                    element
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }

        /**
         * Writes a fixed set of properties in order: a kind string, then tag, name,
         * additionalTags, fileHash, metaData, two properties that are always serialized from null,
         * timestamp, filePath and one more null-valued property. Every property name is produced
         * at run time.
         */
        private fun serializeUri(context: JsonSerializationContext?, source: MediaSource.UriSource): JsonElement {
            val json = JsonObject()
            val kindKeyOut = arrayOfNulls<Any>(1)
            // Each property name comes back through a one-slot out array. It is read after the
            // call with a cast to String.
            decryptString("", "\u0000\u0000\u0000\u0000",
                (22656 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)).toChar(),
                "", ViewConfiguration.getTouchSlop() shr 8, kindKeyOut)
            // intern returns the pooled copy of the decoded name. This changes which String
            // instance is used but not its text.
            val kindKey = (kindKeyOut[0] as String).intern()
            val kindValueOut = arrayOfNulls<Any>(1)
            decryptBlocks(intArrayOf(), View.resolveSize(0, 0) + 5, kindValueOut)
            // addProperty wraps the decoded string as a JSON string value, so this property is
            // fixed text and not taken from source.
            json.addProperty(kindKey, (kindValueOut[0] as String).intern())

            val typeKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (ExpandableListView.getPackedPositionType(0L) + 55677).toChar(),
                "", 2130468555 - (ViewConfiguration.getScrollDefaultDelay() shr 16), typeKeyOut)
            val typeKey = (typeKeyOut[0] as String).intern()
            val typeElement: JsonElement?
            if (context != null) {
                val step = serializeParity + 7
                serializeCounter = step % 128
                if (step % 2 != 0) {
                    context.serialize(source.tag)
                    throw ArithmeticException("/ by zero")
                }
                typeElement = context.serialize(source.tag)
            } else {
                typeElement = null
            }
            // Gson's JsonObject.add stores JsonNull for a null value. A missing context therefore
            // still writes every property, with null as its value.
            json.add(typeKey, typeElement)

            val nameKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (android.os.Process.myPid() shr 22).toChar(),
                "", 560461551 - TextUtils.indexOf("", "", 0), nameKeyOut)
            // If two decoded names are equal, the later add replaces the earlier value, because
            // JsonObject keys are unique.
            json.add((nameKeyOut[0] as String).intern(), context?.serialize(source.name))

            val tagsKeyOut = arrayOfNulls<Any>(1)
            decryptBlocks(intArrayOf(), Color.alpha(0) + 12, tagsKeyOut)
            json.add((tagsKeyOut[0] as String).intern(), context?.serialize(source.additionalTags))

            val hashKeyOut = arrayOfNulls<Any>(1)
            decryptBlocks(intArrayOf(), TextUtils.indexOf("", '0') + 19, hashKeyOut)
            json.add((hashKeyOut[0] as String).intern(), context?.serialize(source.fileHash))

            val metadataKeyOut = arrayOfNulls<Any>(1)
            decryptBlocks(intArrayOf(), 17 - ExpandableListView.getPackedPositionForGroup(0).sign, metadataKeyOut)
            json.add((metadataKeyOut[0] as String).intern(), context?.serialize(source.metaData))

            val titleChar = (MotionEvent.axisFromString("") + 51516).toChar()
            val scrollFriction = ViewConfiguration.getScrollFriction()
            val titleShift = (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) - 1
            val titleKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000", titleChar, "", titleShift, titleKeyOut)
            // This property is always serialized from null, whatever the source holds, so with a
            // context it carries JSON null.
            json.add((titleKeyOut[0] as String).intern(), context?.serialize(null))

            val descriptionKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (12001 - TextUtils.getTrimmedLength("")).toChar(),
                "", ExpandableListView.getPackedPositionChild(0L) + 1, descriptionKeyOut)
            json.add((descriptionKeyOut[0] as String).intern(), context?.serialize(null))

            val timestampKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (TextUtils.indexOf("", '0', 0) + 1).toChar(),
                "", 2077047618 - ExpandableListView.getPackedPositionForChild(0, 0).sign, timestampKeyOut)
            // The timestamp goes through the context, so its JSON form depends on the adapters
            // registered with Gson.
            json.add((timestampKeyOut[0] as String).intern(), context?.serialize(source.timestamp))

            val cachePathKeyOut = arrayOfNulls<Any>(1)
            decryptBlocks(intArrayOf(), 8 - Drawable.resolveOpacity(0, 0), cachePathKeyOut)
            // filePath goes under a name produced by decryptBlocks, which builds its names
            // differently from the decryptString calls above.
            json.add((cachePathKeyOut[0] as String).intern(), context?.serialize(source.filePath))

            val scrollFriction1 = ViewConfiguration.getScrollFriction()
            val extrasChar = (41844 - (if (scrollFriction1 > 0.0f) 1 else if (scrollFriction1 == 0.0f) 0 else -1)).toChar()
            val extrasKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000", extrasChar,
                "", TextUtils.lastIndexOf("", '0', 0, 0) + 785132512, extrasKeyOut)
            val extrasKey = (extrasKeyOut[0] as String).intern()
            // With no context, the element stays null and JsonObject.add then stores JSON null.
            var extrasElement: JsonElement? = null
            if (context != null) {
                serializeParity = (serializeCounter + 25) % 128
                extrasElement = context.serialize(null)
            }
            json.add(extrasKey, extrasElement)
            // The finished object is returned to serializeSource, which returns it unchanged to
            // serialize.
            return json
        }

        /**
         * Writes a kind string, then tag, url and two properties that are always serialized from
         * null. Each property name is decoded at run time by decryptString.
         */
        private fun serializeUrl(context: JsonSerializationContext?, source: MediaSource.UrlSource): JsonElement {
            val json = JsonObject()
            val kindKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (22657 - android.os.Process.getElapsedCpuTime().sign).toChar(),
                "", KeyEvent.getModifierMetaStateMask().toByte() + 1, kindKeyOut)
            val kindKey = (kindKeyOut[0] as String).intern()
            val kindValueOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (41319 - View.resolveSizeAndState(0, 0, 0)).toChar(),
                "", -968481773 - SystemClock.elapsedRealtime().sign, kindValueOut)
            // The kind value here is decoded by decryptString, whereas serializeUri gets its kind
            // value from decryptBlocks.
            json.addProperty(kindKey, (kindValueOut[0] as String).intern())

            val typeKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (55677 - (ViewConfiguration.getTapTimeout() shr 16)).toChar(),
                "", ExpandableListView.getPackedPositionType(0L) + 2130468555, typeKeyOut)
            // The safe-call leaves null when context is missing, and that null is stored as JSON
            // null.
            json.add((typeKeyOut[0] as String).intern(), context?.serialize(source.tag))

            val urlKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                TextUtils.getCapsMode("", 0, 0).toChar(),
                "", -127864272 - android.os.Process.getElapsedCpuTime().sign, urlKeyOut)
            val urlKey = (urlKeyOut[0] as String).intern()
            val urlElement: JsonElement?
            if (context != null) {
                serializeCounter = (serializeParity + 27) % 128
                // url is the only field specific to this subtype, and it is passed to the context
                // as is.
                urlElement = context.serialize(source.url)
            } else {
                urlElement = null
            }
            json.add(urlKey, urlElement)

            val titleKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (51515 - ExpandableListView.getPackedPositionType(0L)).toChar(),
                "", KeyEvent.getMaxKeyCode() shr 16, titleKeyOut)
            // This property is fixed to a serialized null and does not read source.
            json.add((titleKeyOut[0] as String).intern(), context?.serialize(null))

            val timestampKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
                "", (ViewConfiguration.getWindowTouchSlop() shr 8) + 2077047619, timestampKeyOut)
            val timestampKey = (timestampKeyOut[0] as String).intern()
            var timestampElement: JsonElement? = null
            // The branch order is inverted here, but both paths leave a null element when there is
            // no context.
            if (context == null) {
                serializeCounter = (serializeParity + 73) % 128
            } else {
                timestampElement = context.serialize(null)
            }
            json.add(timestampKey, timestampElement)
            // The object holds exactly five properties, unless two decoded names coincide and the
            // later one replaces the earlier.
            return json
        }

        /**
         * Writes a kind string, then tag, filePath, metaData, two properties always serialized
         * from null, timestamp, filePath again under a second name and one more null-valued
         * property. Names come from both decoders.
         */
        private fun serializeFile(context: JsonSerializationContext?, source: MediaSource.FileSource): JsonElement {
            val json = JsonObject()
            val kindKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (SystemClock.uptimeMillis().sign + 22655).toChar(),
                "", -1 - ExpandableListView.getPackedPositionForChild(0, 0).sign, kindKeyOut)
            val kindKey = (kindKeyOut[0] as String).intern()
            val kindValueOut = arrayOfNulls<Any>(1)
            // This is the only call in these methods that passes non-empty blocks. The two ints
            // form one pair, so they decode to four chars, of which the first length are kept.
            decryptBlocks(intArrayOf(-181904508, -614258499), SystemClock.elapsedRealtime().sign + 3, kindValueOut)
            json.addProperty(kindKey, (kindValueOut[0] as String).intern())

            val typeKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (View.MeasureSpec.makeMeasureSpec(0, 0) + 55677).toChar(),
                "", (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 2130468555, typeKeyOut)
            val typeKey = (typeKeyOut[0] as String).intern()
            val typeElement: JsonElement?
            if (context != null) {
                // The counter update follows the serialize call here, so an exception from the
                // context leaves the counters unchanged.
                typeElement = context.serialize(source.tag)
                serializeParity = (serializeCounter + 43) % 128
            } else {
                typeElement = null
            }
            json.add(typeKey, typeElement)

            val localPathChar = TextUtils.getOffsetAfter("", 0).toChar()
            val maxVolume = AudioTrack.getMaxVolume()
            // The shift comes from the sign of the maximum volume plus a fixed offset. It is
            // computed once per call, before the property name is decoded.
            val localPathShift = (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) - 2001763584
            val localPathKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000", localPathChar, "", localPathShift, localPathKeyOut)
            val localPathKey = (localPathKeyOut[0] as String).intern()
            val localPathElement: JsonElement?
            if (context != null) {
                serializeCounter = (serializeParity + 77) % 128
                // filePath is written here and again under the cache-path name below, so the
                // object carries the same value twice.
                localPathElement = context.serialize(source.filePath)
            } else {
                localPathElement = null
            }
            json.add(localPathKey, localPathElement)

            val metadataKeyOut = arrayOfNulls<Any>(1)
            decryptBlocks(intArrayOf(), 16 - ExpandableListView.getPackedPositionForChild(0, 0).sign, metadataKeyOut)
            // metaData goes through the context like the other fields, so nested maps or objects
            // follow Gson's normal rules.
            json.add((metadataKeyOut[0] as String).intern(), context?.serialize(source.metaData))

            val titleKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (SystemClock.elapsedRealtime().sign + 51514).toChar(),
                "", ViewConfiguration.getMaximumDrawingCacheSize() shr 24, titleKeyOut)
            val titleKey = (titleKeyOut[0] as String).intern()
            val titleElement: JsonElement?
            if (context == null) {
                titleElement = null
            } else {
                serializeCounter = (serializeParity + 39) % 128
                // With a context, this property always holds the serialized form of null.
                titleElement = context.serialize(null)
            }
            json.add(titleKey, titleElement)

            val descriptionKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                ((ViewConfiguration.getKeyRepeatTimeout() shr 16) + 12001).toChar(),
                "", android.os.Process.myTid() shr 22, descriptionKeyOut)
            json.add((descriptionKeyOut[0] as String).intern(), context?.serialize(null))

            val timestampKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                View.MeasureSpec.getSize(0).toChar(),
                "", 2077047619 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24), timestampKeyOut)
            val timestampKey = (timestampKeyOut[0] as String).intern()
            val timestampElement: JsonElement?
            if (context != null) {
                // When context is missing, the counter is updated on that path only, and the
                // element stays null.
                timestampElement = context.serialize(source.timestamp)
            } else {
                serializeParity = (serializeCounter + 125) % 128
                timestampElement = null
            }
            json.add(timestampKey, timestampElement)

            val cachePathKeyOut = arrayOfNulls<Any>(1)
            // The block array is empty, so the loop in decryptBlocks does no rounds. The requested
            // length is then taken from an empty output buffer.
            decryptBlocks(intArrayOf(), 8 - (ViewConfiguration.getPressedStateDuration() shr 16), cachePathKeyOut)
            val cachePathKey = (cachePathKeyOut[0] as String).intern()
            val cachePathElement: JsonElement?
            if (context != null) {
                val step = serializeCounter + 85
                serializeParity = step % 128
                if (step % 2 == 0) {
                    context.serialize(source.filePath)
                    throw NullPointerException()
                }
                // This is the second write of filePath, under the name produced by decryptBlocks
                // just above.
                cachePathElement = context.serialize(source.filePath)
            } else {
                cachePathElement = null
            }
            json.add(cachePathKey, cachePathElement)

            val extrasKeyOut = arrayOfNulls<Any>(1)
            decryptString("", "\u0000\u0000\u0000\u0000",
                (41843 - Drawable.resolveOpacity(0, 0)).toChar(),
                "", TextUtils.getTrimmedLength("") + 785132511, extrasKeyOut)
            // The last property is always a serialized null. The object is then returned with
            // every property set whether or not a context was given.
            json.add((extrasKeyOut[0] as String).intern(), context?.serialize(null))
            return json
        }
    }
}
