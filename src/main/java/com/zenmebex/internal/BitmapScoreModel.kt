/*
 * Scores a bitmap with a TensorFlow Lite interpreter taken from interpreterFuture, and gives the
 * model path as a string that decode builds at runtime. process hands its input to computeScore.
 * computeScore reads the interpreter's first input tensor shape, fits the bitmap to that size by
 * scaling or center-cropping, converts it with BitmapToByteTensor and returns the first float of
 * the output. The companion holds counters that every method advances modulo 128 and uses to
 * choose a branch, plus the tables that decode and decodeName read. decode finds helper methods by
 * reflection and caches them in ReflectionCache.methodCache under fixed integer keys, so later
 * calls skip the lookup.
 */
package com.zenmebex.internal

import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioTrack
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import java.lang.reflect.Method
import java.nio.FloatBuffer
import java.util.concurrent.TimeUnit
import org.tensorflow.lite.Interpreter

/**
 * Specialises LivenessResultUserClosed with a nullable Bitmap input and a Float score output.
 */
class BitmapScoreModel : LivenessResultUserClosed<Bitmap?, Float>() {

    private val converter = BitmapToByteTensor

    /**
     * Builds the path through decode; the key and length come from platform calls, so decode must
     * receive exactly these values to produce the same string.
     */
    override fun getModelPath(): String {
        val flow = flowCounter + 123
        // The % 128 keeps the shared counter in 0..127 however often it is advanced.
        flowState = flow % 128
        val key = ((ViewConfiguration.getTapTimeout() shr 16) + 30).toByte()
        val length = KeyEvent.normalizeMetaState(0) + 28
        val result = arrayOfNulls<Any>(1)
        decode(key, length, "", result)
        // intern returns the canonical instance, so repeated calls give equal path strings that
        // share one object.
        val name = (result[0] as String).intern()
        val nextFlow = flowState + 89
        flowCounter = nextFlow % 128
        // The branch is chosen by the parity of the advanced counter; with flowState 1, nextFlow
        // is 90, which is even, so the name is returned at once.
        if (nextFlow % 2 == 0) {
            return name
        }
        83 / 0
        return name
    }

    override fun process(input: Bitmap?): Float {
        val flow = flowCounter + 29
        flowState = flow % 128
        // With flowCounter 0, flow is 29, which is odd, so even is 0 and the computed score is
        // returned.
        val even = if (flow % 2 == 0) 1 else 0
        if (even != 1) {
            return computeScore(input)
        }
        computeScore(input)
        throw NullPointerException()
    }

    /**
     * Returns 1.0f when no interpreter is available or the bitmap is null; otherwise returns the
     * model's first output value.
     */
    private fun computeScore(bitmap: Bitmap?): Float {
        val flow = flowState + 125
        flowCounter = flow % 128
        if (flow % 2 == 0) {
            // Blocks for at most five seconds while the interpreter is loaded elsewhere.
            val interpreter = interpreterFuture.get(5L, TimeUnit.SECONDS) as Interpreter?
            if (interpreter == null) {
                return 1.0f
            }
            // Index 2 of the shape is read as the width and index 1 as the height, matching a
            // batch, height, width, channels layout.
            val inputWidth = interpreter.getInputTensor(0).shape()[2]
            val shape = interpreter.getInputTensor(0).shape()
            val inputHeight = shape[1]
            if (bitmap != null) {
                // Room for four floats is allocated, but only the value at index 0 is read back.
                val output = FloatBuffer.allocate(4)
                val prepared: Bitmap
                // Smaller images are scaled up to the input size, larger ones are cropped.
                if (bitmap.height <= inputHeight && bitmap.width <= inputWidth) {
                    val next = flowState + 35
                    flowCounter = next % 128
                    // Both dimensions fit, so the image is stretched to the exact input size
                    // without keeping its aspect ratio; filter false gives nearest-neighbour
                    // sampling. For example, 100x80 becomes 128x128 for a 128x128 input.
                    prepared = Bitmap.createScaledBitmap(bitmap, inputWidth, inputHeight, false)
                } else {
                    // Reached when either side is too large. For example, a 200x100 bitmap with a
                    // 128x128 input comes here because its width exceeds 128, even though its
                    // height fits.
                    prepared = FaceAlignment.centerCropBitmap(bitmap, inputHeight, inputWidth)
                }
                // run writes the model output into the FloatBuffer.
                interpreter.run(BitmapToByteTensor.convert(prepared), output)
                // The absolute get(0) reads the first slot whatever the buffer's position.
                return output.get(0)
            }
            val next = flowCounter + 89
            flowState = next % 128
            // A null bitmap gives the same 1.0f default as a missing interpreter.
            return 1.0f
        }
        interpreterFuture.get(5L, TimeUnit.SECONDS) as Interpreter?
        throw NullPointerException()
    }

    companion object {

        /**
         * Entries that decodeName subtracts, one per byte after the first, to step its running
         * value.
         */
        private var decodeTable: ByteArray? = ByteArray(0)

        private var decodeSeed: Int = 189

        private var decodeFlowCounter: Int = 0

        private var decodeFlowState: Int = 1

        /**
         * These counters live in the companion, so all instances share them and advance them on
         * every call.
         */
        private var flowCounter: Int = 0

        private var flowState: Int = 1

        /**
         * Characters read as a grid of rows, each columns wide. decode passes every entry through
         * a reflective helper before indexing it as row * columns + column.
         */
        private var cipherTable: CharArray? = CharArray(0)

        /**
         * Passed through the same helper as the table entries; the result is used as the grid's
         * column count.
         */
        private var cipherKey: Char = '\uf5c1'

        // Substitutes character pairs through the cipher table, then applies an XOR mask.
        private fun decode(key: Byte, length: Int, encoded: String, result: Array<Any?>) {
            val flow = decodeFlowCounter + 57
            decodeFlowState = flow % 128
            // The encoded text is read in pairs by position, so it must hold at least length
            // characters.
            val chars = encoded.toCharArray()
            val state = CipherState()
            var table = cipherTable
            // If the table is null, no mapping is done and table stays null.
            if (table != null) {
                val size = table.size
                val mapped = CharArray(size)
                for (index in 0 until size) {
                    val original = table[index]
                    val converted = try {
                        val args = arrayOf<Any?>(original.code)
                        val cache = ReflectionCache.methodCache
                        // The helper is looked up once and then reused from the shared cache under
                        // this key.
                        var method = cache[-1726499333]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                ((KeyEvent.getMaxKeyCode() shr 16) + 35478).toChar(),
                                Color.alpha(0) + 59,
                                1016 - TextUtils.getOffsetAfter("", 0)
                            ) as Class<*>
                            val first: Byte = 0
                            val second: Byte = first
                            val name = arrayOfNulls<Any>(1)
                            decodeName(first.toInt(), second.toInt(), second.toShort(), name)
                            // The helper is resolved as a public method taking one int; invoke is
                            // called with a null receiver, so the method must be static.
                            method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-1726499333] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // Reflection wraps the helper's exceptions, so the cause is rethrown to
                        // surface the helper's own error.
                        throw e.cause ?: e
                    }
                    mapped[index] = converted
                }
                table = mapped
            }
            val keyChar = cipherKey
            // columns is the grid width used in every row * columns + column index below.
            val columns = try {
                val args = arrayOf<Any?>(keyChar.code)
                val cache = ReflectionCache.methodCache
                var method = cache[-1726499333]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        (35478 - View.resolveSize(0, 0)).toChar(),
                        58 - TextUtils.indexOf("", '0', 0, 0),
                        TextUtils.getTrimmedLength("") + 1016
                    ) as Class<*>
                    val first: Byte = 0
                    val second: Byte = first
                    val name = arrayOfNulls<Any>(1)
                    decodeName(first.toInt(), second.toInt(), second.toShort(), name)
                    method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                    cache[-1726499333] = method
                }
                (method as Method).invoke(null, *args) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val output = CharArray(length)
            val limit: Int
            // For an odd length the last character is handled alone by subtracting key. For
            // example, length 7 gives limit 6, so output[6] comes from chars[6] and pairs cover
            // 0..5.
            if (length % 2 != 0) {
                limit = length - 1
                output[limit] = (chars[limit].code - key).toChar()
            } else {
                limit = length
            }
            // Characters are processed as pairs at position and position + 1.
            if (limit > 1) {
                state.position = 0
                while (true) {
                    val position = state.position
                    if (position >= limit) {
                        break
                    }
                    val first = chars[position]
                    state.firstChar = first
                    val second = chars[position + 1]
                    state.secondChar = second
                    // A pair of equal characters skips the table and only subtracts key from each.
                    if (first == second) {
                        val next = decodeFlowCounter + 65
                        decodeFlowState = next % 128
                        output[position] = (first.code - key).toChar()
                        output[position + 1] = (second.code - key).toChar()
                    } else {
                        val cache = ReflectionCache.methodCache
                        // This helper receives state and columns. The branches below read
                        // firstRow, firstColumn, secondRow and secondColumn from state after the
                        // call, so the call must come before those reads.
                        val located = try {
                            val args = arrayOfNulls<Any>(13)
                            args[12] = state
                            args[11] = columns.code
                            args[10] = state
                            args[9] = state
                            args[8] = columns.code
                            args[7] = state
                            args[6] = state
                            args[5] = columns.code
                            args[4] = state
                            args[3] = state
                            args[2] = columns.code
                            args[1] = state
                            args[0] = state
                            var method = cache[1459370190]
                            if (method == null) {
                                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                                val maxVolume = AudioTrack.getMaxVolume()
                                val owner = ReflectionCache.loadClass(
                                    (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1).toChar(),
                                    42 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1),
                                    112 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
                                ) as Class<*>
                                val parameterTypes = arrayOfNulls<Class<*>>(13)
                                parameterTypes[0] = Any::class.java
                                parameterTypes[1] = Any::class.java
                                val intType = Int::class.javaPrimitiveType
                                parameterTypes[2] = intType
                                parameterTypes[3] = Any::class.java
                                parameterTypes[4] = Any::class.java
                                parameterTypes[5] = intType
                                parameterTypes[6] = Any::class.java
                                parameterTypes[7] = Any::class.java
                                parameterTypes[8] = intType
                                parameterTypes[9] = Any::class.java
                                parameterTypes[10] = Any::class.java
                                parameterTypes[11] = intType
                                parameterTypes[12] = Any::class.java
                                method = owner.getMethod("", *parameterTypes)
                                cache[1459370190] = method
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        val secondColumn = state.secondColumn
                        // When the helper's result equals the second column, a second helper gives
                        // the table index for the first character, and the second character is
                        // read at its own row and column.
                        if (located == secondColumn) {
                            val next = decodeFlowState + 69
                            decodeFlowCounter = next % 128
                            val shifted = try {
                                val args = arrayOfNulls<Any>(11)
                                args[10] = state
                                args[9] = columns.code
                                args[8] = state
                                args[7] = columns.code
                                args[6] = columns.code
                                args[5] = state
                                args[4] = state
                                args[3] = columns.code
                                args[2] = columns.code
                                args[1] = state
                                args[0] = state
                                var method = cache[2053797486]
                                if (method == null) {
                                    val owner = ReflectionCache.loadClass(
                                        View.MeasureSpec.getMode(0).toChar(),
                                        58 - Color.argb(0, 0, 0, 0),
                                        (ViewConfiguration.getJumpTapTimeout() shr 16) + 2659
                                    ) as Class<*>
                                    val firstByte: Byte = 0
                                    val secondByte: Byte = firstByte
                                    val name = arrayOfNulls<Any>(1)
                                    decodeName(firstByte.toInt(), secondByte.toInt(), (secondByte + 1).toShort(), name)
                                    val methodName = name[0] as String
                                    val parameterTypes = arrayOfNulls<Class<*>>(11)
                                    parameterTypes[0] = Any::class.java
                                    parameterTypes[1] = Any::class.java
                                    val intType = Int::class.javaPrimitiveType
                                    parameterTypes[2] = intType
                                    parameterTypes[3] = intType
                                    parameterTypes[4] = Any::class.java
                                    parameterTypes[5] = Any::class.java
                                    parameterTypes[6] = intType
                                    parameterTypes[7] = intType
                                    parameterTypes[8] = Any::class.java
                                    parameterTypes[9] = intType
                                    parameterTypes[10] = Any::class.java
                                    method = owner.getMethod(methodName, *parameterTypes)
                                    cache[2053797486] = method
                                }
                                (method as Method).invoke(null, *args) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            // For example, with columns 5, row 2 and column 3 the index is 2 * 5 +
                            // 3 = 13.
                            val secondIndex = state.secondRow * columns.code + state.secondColumn
                            val current = state.position
                            output[current] = table!![shifted]
                            output[current + 1] = table!![secondIndex]
                        } else {
                            val firstRow = state.firstRow
                            val secondRow = state.secondRow
                            // Both characters share a row, so each column moves one step left and
                            // wraps. With columns 5, column 0 becomes (0 + 5 - 1) % 5 = 4; adding
                            // columns before subtracting keeps the result non-negative. The
                            // shifted columns are also written back into state.
                            if (firstRow == secondRow) {
                                val firstColumn = (state.firstColumn + columns.code - 1) % columns.code
                                state.firstColumn = firstColumn
                                val shiftedSecondColumn = (secondColumn + columns.code - 1) % columns.code
                                state.secondColumn = shiftedSecondColumn
                                val current = state.position
                                output[current] = table!![firstRow * columns.code + firstColumn]
                                output[current + 1] = table!![secondRow * columns.code + shiftedSecondColumn]
                            } else {
                                // Different rows swap columns: the first output takes the first
                                // row with the second column, and the second takes the second row
                                // with the first column. With columns 5, (1,2) and (3,4) give
                                // indexes 9 and 17.
                                val secondIndex = secondRow * columns.code + state.firstColumn
                                val current = state.position
                                output[current] = table!![firstRow * columns.code + secondColumn]
                                output[current + 1] = table!![secondIndex]
                            }
                        }
                    }
                    // Moves to the next pair; the loop stops once position reaches limit.
                    state.position += 2
                }
            }
            // The mask is applied to every character, including the odd trailing one, after the
            // pair step.
            for (index in 0 until length) {
                output[index] = (output[index].code xor 0x359a).toChar()
            }
            // The string is returned through slot 0 of the caller's array.
            result[0] = String(output)
        }

        /**
         * Builds a string of size * 4 + 1 bytes. The first byte comes from seed + 102, and each
         * later byte subtracts the next decodeTable entry from the running value. With size 0 the
         * loop writes one byte and returns without reading the table.
         */
        private fun decodeName(offset: Int, size: Int, seed: Short, result: Array<Any?>) {
            // position is incremented before each table read, so with offset 0 the first entry
            // read is decodeTable[4].
            var position = 3 - offset * 3
            val table = decodeTable
            var value = seed + 102
            val length = size * 4 + 1
            val bytes = ByteArray(length)
            val last = length - 1
            var index: Int
            // With no table the start value becomes position minus the seeded value; the table is
            // then only read if more than one byte is needed.
            if (table == null) {
                value = position + -value
                index = 0
            } else {
                index = 0
            }
            while (true) {
                // toByte keeps only the low 8 bits of the running value.
                bytes[index] = value.toByte()
                position++
                val next = index + 1
                if (index == last) {
                    // ISO-8859-1 maps each byte to exactly one character in 0..255, so the string
                    // length equals the byte count.
                    result[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                value += -table!![position]
                index = next
            }
        }
    }
}
