/*
 * Runs a TensorFlow Lite model over an image and returns its outputs as named OzLivenessSDKExtra
 * values. A name-to-entry map loads on a background thread at construction, and setAnalyses waits
 * for it and for interpreterFuture. It then builds an output map keyed by each entry's
 * setMediaSet() index, resizes the input when its height differs from inputSize, runs the
 * interpreter and converts each output back through its entry. onInterpreterLoaded replaces the
 * 240x320 default with the model's own input size, so calls made earlier use the default.
 * getModelPath builds its string with the companion's block decoder, which finds helper methods by
 * reflection and caches them in ReflectionCache.methodCache.
 */
package com.zenmebex.internal

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.text.TextUtils
import android.util.Size
import android.util.TypedValue
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import java.lang.reflect.Method
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * The process override passes each TensorImage straight to setAnalyses, so both entry points share
 * one pipeline and one failure rule.
 */
class parseResult(private val context: Context) :
    LivenessResultUserClosed<TensorImage, Map<String, OzLivenessSDKExtra>>() {

    /**
     * The load starts when the object is constructed, so an early setAnalyses call may block up to
     * its 5-second limit while this finishes.
     */
    private val analysesFuture: Future<Map<String, getLosslessFramePath>> = Executors.newSingleThreadExecutor().submit(Callable {
        OzAbstractMediaOzDocumentPhoto.getAnalyses.getMediaSet(context)
    })

    /**
     * Size takes width then height, so the default is 240 wide and 320 high until
     * onInterpreterLoaded replaces it.
     */
    var inputSize = Size(240, 320)
        private set

    override fun process(input: TensorImage): Map<String, OzLivenessSDKExtra> {
        return setAnalyses(input)
    }

    fun setAnalyses(input: TensorImage): Map<String, OzLivenessSDKExtra> {
        return try {
            // Each wait is capped at 5 seconds; a timeout throws and the catch below turns it into
            // an empty map, as does a null result here.
            val map = analysesFuture.get(5, TimeUnit.SECONDS) ?: return emptyMap()

            val analyses = interpreterFuture.get(5, TimeUnit.SECONDS) as Interpreter? ?: return emptyMap()

            // runForMultipleInputsOutputs fills this map: each entry's setMediaSet() gives the
            // output index and AnalysisRequest() gives the object written into. Two entries with
            // the same index share one slot, and the later one wins.
            val map2: Map<Int, Any> = mutableMapOf<Int, Any>().let {  mutableMap ->
                for (v in map.values) {
                    mutableMap[v.setMediaSet()] = v.AnalysisRequest()
                }
                mutableMap
            }

            // Only the height is compared, so a frame 480 high is resized to the current
            // inputSize, while a frame already 320 high is used as is.
            val tensorImage: TensorImage = if (input.height != inputSize.height) {
                // Works on a new TensorImage of the same data type, so the caller's input is not
                // the one passed to the resize.
                val tensorBuffer: TensorImage = TensorImage.createFrom(input, input.dataType)
                val imageProcessor: ImageProcessor = ImageProcessor.Builder().add(
                    ResizeOp(inputSize.height, inputSize.width,
                        ResizeOp.ResizeMethod.BILINEAR)
                ).build()
                imageProcessor.process(tensorBuffer)
            } else input

            val buffer = tensorImage.tensorBuffer.buffer
            // The model gets one input at index 0, and its outputs are written into the values of
            // map2 in place.
            analyses.runForMultipleInputsOutputs(arrayOf(buffer), map2)

            val result: MutableMap<String, OzLivenessSDKExtra> = mutableMapOf()
            // Each entry reads back the output at the same index it registered. An entry whose
            // getMediaSet returns null is left out, so the result can hold fewer keys than map.
            for ((key, value) in map) {
                val t: Any = map2[value.setMediaSet()]!!
                val extra = value.getMediaSet(t)
                if (extra != null) result[key] = extra
            }

            return result
        } catch (e1: Throwable) {
            return emptyMap()
        }
    }

    /**
     * Resizes the bitmap to inputSize here, so the height check in setAnalyses matches and no
     * second resize happens.
     */
    fun processBitmap(bitmap: Bitmap): Map<String, OzLivenessSDKExtra> {
        val imageProcessor: ImageProcessor = ImageProcessor.Builder().add(
            ResizeOp(inputSize.height, inputSize.width,
                ResizeOp.ResizeMethod.BILINEAR)
        ).build()
        val tensorImage = TensorImage(DataType.FLOAT32)
        tensorImage.load(bitmap)
        val processed: TensorImage = imageProcessor.process(tensorImage)
        return setAnalyses(processed)
    }

    override fun onInterpreterLoaded(interpreter: org.tensorflow.lite.Interpreter) {
        super.onInterpreterLoaded(interpreter)

        // Index 1 of the input shape is taken as height and index 2 as width. For example, [1,
        // 320, 240, 3] gives Size(240, 320).
        val shape = interpreter.getInputTensor(0).shape()
        inputSize = Size(shape[2], shape[1])
    }

    override fun getModelPath(): String {
        val out = arrayOfNulls<Any>(1)
        // decodeString writes its result into out[0], and the cast string is interned before it is
        // returned.
        decodeString(intArrayOf(), 13 - TextUtils.indexOf("", "", 0, 0), out)
        return (out[0] as String).intern()
    }

    companion object {
        /**
         * decodeName reads decodeTable and decodeString reads lookupIds; a null in either changes
         * which branch those methods take.
         */
        private var decodeTable: ByteArray? = byteArrayOf()
        private var lookupIds: IntArray? = intArrayOf()

        // Decodes an encrypted string block by block; helper methods are resolved reflectively and cached.
        private fun decodeString(data: IntArray, length: Int, out: Array<Any?>) {
            // block carries the decode state: setMediaSet is the current position in data, and
            // getMediaSet and getAnalyses are the two 32-bit halves being processed.
            val block = BlowfishRound()
            val chars = CharArray(4)
            val output = CharArray(data.size * 2)

            var keys = lookupIds
            // Each lookup id goes through a reflected static int method. The Method is stored
            // under a fixed cache key, so the class and name lookup runs only on first use.
            // invoke's wrapping exception is unwrapped so the real cause is rethrown.
            if (keys != null) {
                val count = keys.size
                val mapped = IntArray(count)
                for (index in 0 until count) {
                    mapped[index] = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-132022066]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                ExpandableListView.getPackedPositionType(0L).toChar(),
                                48 - ExpandableListView.getPackedPositionGroup(0L),
                                2202 - (ViewConfiguration.getEdgeSlop() shr 16)
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 1, 0, name)
                            method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-132022066] = method
                        }
                        (method as Method).invoke(null, keys[index]) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                keys = mapped
            }

            // Only the size of this first mapped array is used; the round keys themselves come
            // from a second pass over lookupIds below.
            val keyCount = keys!!.size
            val roundKeys = IntArray(keyCount)
            var source = lookupIds
            if (source != null) {
                val count = source.size
                val mapped = IntArray(count)
                for (index in 0 until count) {
                    mapped[index] = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-132022066]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                                48 - TextUtils.getOffsetAfter("", 0),
                                (ViewConfiguration.getJumpTapTimeout() shr 16) + 2202
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 1, 0, name)
                            method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-132022066] = method
                        }
                        (method as Method).invoke(null, source[index]) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                source = mapped
            }
            // roundKeys must hold at least 18 entries, because the rounds read indices 0 to 15 and
            // the final step reads 16 and 17.
            System.arraycopy(source, 0, roundKeys, 0, keyCount)

            block.setMediaSet = 0
            // Each pass takes two ints from data and splits their upper and lower 16 bits into
            // four chars. Nothing else in this loop advances block.setMediaSet; only the reflected
            // call at its end can change it.
            while (block.setMediaSet < data.size) {
                val position = block.setMediaSet
                chars[0] = (data[position] shr 16).toChar()
                chars[1] = data[position].toChar()
                chars[2] = (data[position + 1] shr 16).toChar()
                chars[3] = data[position + 1].toChar()
                block.getMediaSet = (chars[0].code shl 16) + chars[1].code
                block.getAnalyses = (chars[2].code shl 16) + chars[3].code
                // The 16 rounds use the keys in reversed order, and the second reverse after the
                // block restores their order for the next block.
                BlowfishRound.reverse(roundKeys)
                // Each round xors the left half with a key and applies feistel to it. The
                // reflected call then combines that value with the block to give the new right
                // half, and the old right half becomes the new left half.
                for (round in 0 until 16) {
                    block.getMediaSet = block.getMediaSet xor roundKeys[round]
                    val mixed = BlowfishRound.feistel(block.getMediaSet)
                    val next = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-598998207]
                        if (method == null) {
                            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                            val realtime = SystemClock.elapsedRealtime()
                            val owner = ReflectionCache.loadClass(
                                (41400 - TextUtils.indexOf("", '0', 0)).toChar(),
                                (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 43,
                                769 - (if (realtime < 0L) -1 else if (realtime == 0L) 0 else 1)
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 0, name)
                            method = owner.getMethod(
                                name[0] as String,
                                Any::class.java,
                                Int::class.javaPrimitiveType,
                                Any::class.java,
                                Any::class.java
                            )
                            cache[-598998207] = method
                        }
                        (method as Method).invoke(null, block, mixed, block, block) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    block.getMediaSet = block.getAnalyses
                    block.getAnalyses = next
                }
                // Swaps the halves back after the last round, then xors key 16 into one half and
                // key 17 into the other to get low and high.
                val left = block.getMediaSet
                val right = block.getAnalyses
                block.getMediaSet = right
                block.getAnalyses = left
                val low = left xor roundKeys[16]
                block.getAnalyses = low
                val high = right xor roundKeys[17]
                block.getMediaSet = high
                chars[0] = (high ushr 16).toChar()
                chars[1] = high.toChar()
                chars[2] = (low ushr 16).toChar()
                chars[3] = low.toChar()
                BlowfishRound.reverse(roundKeys)
                // Writes four chars at twice the position. The position counts ints, and two ints
                // make four chars, which is why output is twice the size of data.
                val offset = block.setMediaSet
                output[offset * 2] = chars[0]
                output[offset * 2 + 1] = chars[1]
                output[offset * 2 + 2] = chars[2]
                output[offset * 2 + 3] = chars[3]
                // This reflected call receives the block after its chars are written, before the
                // loop checks the position again.
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[2060439031]
                    if (method == null) {
                        val cpuTime = android.os.Process.getElapsedCpuTime()
                        val owner = ReflectionCache.loadClass(
                            (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                            ExpandableListView.getPackedPositionChild(0L) + 46,
                            2360 - (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 2, 0, name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[2060439031] = method
                    }
                    (method as Method).invoke(null, block, block)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Only the first length chars are kept, so length may not exceed the size of output.
            out[0] = String(output, 0, length)
        }

        /**
         * Builds a string of count * 4 + 1 chars. The first char comes from start + 112, and each
         * later one subtracts the next decodeTable byte, read from index 4 - 3 * seed onward.
         */
        private fun decodeName(seed: Short, start: Int, count: Int, out: Array<Any?>) {
            var source = 3 - seed * 3
            val table = decodeTable
            var value = start + 112
            val size = count * 4 + 1
            val bytes = ByteArray(size)
            val last = size - 1
            var index = 0
            // With no table, the starting value is lowered by the last index. When count is 0,
            // last is 0, so the value is unchanged.
            if (table == null) {
                value += -last
            }
            while (true) {
                bytes[index] = value.toByte()
                // When count is 0, this exits on the first pass, giving a one-char string without
                // reading the table.
                if (index == last) {
                    // Masking with 0xff maps each byte to a char from 0 to 255 instead of a
                    // negative value.
                    out[0] = String(CharArray(size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                source++
                index++
                value += -table!![source]
            }
        }
    }
}
