/*
 * Adapts a TensorFlow Lite image to a fixed target size. RGB images at least as large as the
 * target in both dimensions are scaled straight to targetWidth by targetHeight, and images smaller
 * in either dimension go to FaceAlignment.centerCropBitmap. The size queries and the inverse point
 * mapping read the same two constructor fields. Several methods also update the counters
 * mediaSetSequence and runSequence, which the companion object holds for all instances. The
 * message for a non-RGB input is built at run time by decodeString, which calls helper methods
 * found by reflection, caches them in ReflectionCache.methodCache, and names them with
 * buildMethodName.
 */
package com.zenmebex.internal

import android.graphics.Bitmap
import android.graphics.PointF
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import java.lang.reflect.Method

import org.tensorflow.lite.support.common.internal.SupportPreconditions
import org.tensorflow.lite.support.image.ColorSpaceType
import org.tensorflow.lite.support.image.ImageOperator
import org.tensorflow.lite.support.image.TensorImage

/**
 * The constructor takes height before width, while Bitmap.createScaledBitmap takes width before
 * height, so the arguments are swapped in the scaling call below.
 */
class ResizeOrCropOperator(private val targetHeight: Int, private val targetWidth: Int) :
    ImageOperator {
    /**
     * Untyped entry point exposed to the JVM as applyAny, which casts its argument to TensorImage,
     * so any other type raises ClassCastException. It first sets runSequence from
     * mediaSetSequence: with mediaSetSequence at 0, step is 15 and runSequence becomes 15.
     */
    @JvmName("applyAny") fun apply(imageSettings: Any?): Any {
        val step = mediaSetSequence + 15
        runSequence = step % 128
        val parity = if (step % 2 == 0) 0 else 1
        val image = apply(imageSettings as TensorImage)
        if (parity == 0) {
            throw ArithmeticException("/ by zero")
        }
        return image
    }

    override fun apply(image: TensorImage): TensorImage {
        // Any colour space other than RGB fails the precondition below, whose message ends with
        // that colour space's name.
        val isRgb = image.colorSpaceType == ColorSpaceType.RGB

        val elapsedRealtime = SystemClock.elapsedRealtime()
        val length = 52 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)
        val offset = TextUtils.indexOf("", '0') + 1
        val key = (TextUtils.lastIndexOf("", '0', 0, 0) + 60148).toChar()
        // decodeString returns nothing and places its text in this one-slot array, which is read
        // right after the call.
        val decoded = arrayOfNulls<Any>(1)
        decodeString(length, offset, key, decoded)
        // The decoded prefix is interned before the colour space name is appended to it.
        SupportPreconditions.checkArgument(isRgb, (decoded[0] as String).intern() + image.colorSpaceType.name)

        // The size decision uses the bitmap's own dimensions, not the tensor's.
        val height: Int = image.bitmap.height
        val width: Int = image.bitmap.width
        // Scaling happens only when both dimensions reach the target, and the aspect ratio is not
        // kept. For example, with a 112x112 target a 640x480 bitmap is stretched to 112x112, while
        // a 100x200 bitmap fails the height test and is center-cropped instead.
        if (height >= this.targetHeight) {
            val step = runSequence + 9
            mediaSetSequence = step % 128
            if (width >= this.targetWidth) {
                runSequence = (mediaSetSequence + 1) % 128
                // The final true turns on filtering when the bitmap is scaled.
                val scaledBitmap = Bitmap.createScaledBitmap(
                    image.bitmap, this.targetWidth, this.targetHeight, true)
                mediaSetSequence = (runSequence + 71) % 128
                // The same TensorImage instance is reloaded and returned, so the caller's
                // reference now holds the resized content.
                image.load(scaledBitmap)
                return image
            }
        }

        // Reached when either dimension is below its target; height comes before width here,
        // matching the constructor's order.
        val centerCropBitmap = FaceAlignment.centerCropBitmap(
            image.bitmap, this.targetHeight, this.targetWidth)

        image.load(centerCropBitmap)
        return image
    }

    /**
     * The result is always targetWidth whatever the input size. With runSequence at its initial
     * value of 1, step is 4 and the width is returned, leaving mediaSetSequence at 4.
     */
    override fun getOutputImageWidth(inputImageHeight: Int, inputImageWidth: Int): Int {
        val sequence = runSequence
        mediaSetSequence = (sequence + 111) % 128
        val width = this.targetWidth
        val step = sequence + 3
        mediaSetSequence = step % 128
        if (step % 2 == 0) {
            return width
        }
        throw NullPointerException()
    }

    /**
     * The result is targetHeight whatever the input size. With runSequence at 1, step is 106,
     * which is even, so mediaSetSequence ends at 76 before the height is returned.
     */
    override fun getOutputImageHeight(inputImageHeight: Int, inputImageWidth: Int): Int {
        var sequence = runSequence
        val step = sequence + 105
        mediaSetSequence = step % 128
        if (step % 2 == 0) {
            sequence += 75
            mediaSetSequence = sequence % 128
            return this.targetHeight
        }
        throw NullPointerException()
    }

    /**
     * Each coordinate is multiplied by the input-to-target ratio in floating point. For example,
     * with inputImageWidth 448 and targetWidth 112, x=56 maps back to 224. The same ratio is used
     * whether the image was scaled or cropped.
     */
    override fun inverseTransform(point: PointF, inputImageHeight: Int, inputImageWidth: Int): PointF {
        val pointF = PointF(point.x * inputImageWidth / this.targetWidth, point.y * inputImageHeight / this.targetHeight)
        mediaSetSequence = (runSequence + 41) % 128
        return pointF
    }

    /**
     * Everything here is shared by all instances of the operator.
     */
    companion object {
        @JvmStatic
        private var nameBytes: ByteArray? = null

        @JvmStatic
        private var nameSeed = 0

        /**
         * This block runs after the two declarations above have been initialised, so the values
         * set by initNameBytes are kept. Moving it above those declarations would let their
         * initialisers overwrite the values.
         */
        init {
            initNameBytes()
        }

        @JvmStatic
        private var decoderCounter = 0

        @JvmStatic
        private var decoderSequence = 1

        @JvmStatic
        private var mediaSetSequence = 0

        @JvmStatic
        private var runSequence = 1

        /**
         * decodeString reads encodedChars[offset + index] for every index below its length, so
         * this array must hold at least offset + length chars.
         */
        @JvmStatic
        private var encodedChars = CharArray(0)

        /**
         * Passed as the third argument to the second helper, once for every character.
         */
        @JvmStatic
        private var decodeKey = 8767232815213284892L

        @JvmStatic
        internal fun initNameBytes() {
            nameBytes = ByteArray(0)
            nameSeed = 18
        }

        // Decodes an obfuscated string from encodedChars through reflectively loaded helpers.
        @JvmStatic
        private fun decodeString(length: Int, offset: Int, key: Char, result: Array<Any?>) {
            // Works in two passes: the first fills values through three reflective helpers per
            // character, and the second turns the values into chars. Neither loop advances
            // state.index itself. Both depend on the helper cached under 1477917524, which
            // receives state, to move it forward; otherwise they would not end.
            val state = DecodeState()
            val values = LongArray(length)
            state.index = 0
            while (true) {
                val index = state.index
                if (index >= length) {
                    break
                }
                val step = decoderCounter + 77
                decoderSequence = step % 128
                val encoded = encodedChars[offset + index]
                val methods = ReflectionCache.methodCache
                val charValue: Long
                try {
                    val args = arrayOf<Any?>(encoded.code)
                    // Each helper is looked up once under a fixed integer key and reused from the
                    // cache on later calls.
                    var method = methods[1227808779]
                    if (method == null) {
                        val cls = ReflectionCache.loadClass(
                            (ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
                            38 - TextUtils.lastIndexOf("", '0', 0),
                            1353 - ExpandableListView.getPackedPositionGroup(0L)) as Class<*>
                        val first: Byte = 0
                        val second: Byte = first
                        val name = arrayOfNulls<Any>(1)
                        // With lengthFactor 0, buildMethodName makes a one-byte name and reads
                        // nothing from nameBytes.
                        buildMethodName(first.toInt(), second, second, name)
                        method = cls.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        methods.put(1227808779, method)
                    }
                    // The null receiver means the helper is invoked as a static method, and its
                    // result must be a boxed Long.
                    charValue = (method as Method).invoke(null, *args) as Long
                } catch (e: Throwable) {
                    // Reflection wraps an exception thrown by the helper in
                    // InvocationTargetException, so rethrowing its cause passes on the helper's
                    // own exception.
                    throw e.cause ?: e
                }
                val position = state.index.toLong()
                val keyValue = decodeKey
                val decodedValue: Long
                try {
                    // The argument order (charValue, position, decodeKey, key) matches the
                    // parameter types long, long, long, int looked up below.
                    val args = arrayOfNulls<Any>(4)
                    args[3] = key.code
                    args[2] = keyValue
                    args[1] = position
                    args[0] = charValue
                    var method = methods[243075381]
                    if (method == null) {
                        val cls = ReflectionCache.loadClass(
                            (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar(),
                            41 - View.resolveSize(0, 0),
                            434 - TextUtils.indexOf("", "", 0, 0)) as Class<*>
                        // nameSeed is 18 after initNameBytes, so first is 18 and 15 = 2, and
                        // second is 0.
                        val first = (nameSeed and 0xf).toByte()
                        val second = (first - 2).toByte()
                        val name = arrayOfNulls<Any>(1)
                        buildMethodName(first.toInt(), second, second, name)
                        val methodName = name[0] as String
                        val parameterTypes = arrayOfNulls<Class<*>>(4)
                        val longType = Long::class.javaPrimitiveType
                        parameterTypes[0] = longType
                        parameterTypes[1] = longType
                        parameterTypes[2] = longType
                        parameterTypes[3] = Int::class.javaPrimitiveType
                        method = cls.getMethod(methodName, *parameterTypes)
                        methods.put(243075381, method)
                    }
                    decodedValue = (method as Method).invoke(null, *args) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                values[index] = decodedValue
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    var method = methods[1477917524]
                    if (method == null) {
                        val cls = ReflectionCache.loadClass(
                            (KeyEvent.getDeadChar(0, 0) + 27264).toChar(),
                            38 - KeyEvent.getModifierMetaStateMask().toByte(),
                            KeyEvent.getModifierMetaStateMask().toByte() + 2405) as Class<*>
                        // second is 0 here as well, so this name is one byte long too.
                        val first: Byte = 3
                        val second = (first - 3).toByte()
                        val name = arrayOfNulls<Any>(1)
                        buildMethodName(first.toInt(), second, second, name)
                        method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        methods.put(1477917524, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                decoderSequence = (decoderCounter + 69) % 128
            }

            val chars = CharArray(length)
            // The index is reset so the second pass starts again at the first value.
            state.index = 0
            decoderSequence = (decoderCounter + 41) % 128
            while (true) {
                val index = state.index
                if (index >= length) {
                    // The text is passed back through result[0], not through a return value.
                    val decoded = String(chars)
                    val check = decoderCounter + 55
                    decoderSequence = check % 128
                    if (check % 2 != 0) {
                        result[0] = decoded
                        return
                    }
                    throw ArithmeticException("/ by zero")
                }
                // Only the low 16 bits of each decoded long are kept as the char.
                chars[index] = values[index].toInt().toChar()
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    val methods = ReflectionCache.methodCache
                    var method = methods[1477917524]
                    if (method == null) {
                        val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                        val classKey = (27265 - (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1)).toChar()
                        val classLength = 39 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
                        val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                        val cls = ReflectionCache.loadClass(classKey, classLength,
                            2403 - (if (packedPositionForChild < 0L) -1 else if (packedPositionForChild == 0L) 0 else 1)) as Class<*>
                        val first: Byte = 3
                        val second = (first - 3).toByte()
                        val name = arrayOfNulls<Any>(1)
                        buildMethodName(first.toInt(), second, second, name)
                        method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        methods.put(1477917524, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }

        // Builds a reflective method name from nameBytes.
        @JvmStatic
        private fun buildMethodName(
            seed: Int,
            lengthFactor: Byte,
            start: Byte,
            result: Array<Any?>,
        ) {
            // The first byte is seed + 97. Each later byte is the previous value minus the next
            // nameBytes entry.
            var value = seed + 97
            val source: ByteArray? = nameBytes
            var position = start * 3 + 4
            // size is lengthFactor * 4 + 1, so lengthFactor 0 gives one byte and the loop returns
            // before it reads source.
            val size = lengthFactor * 4 + 1
            val bytes = ByteArray(size)
            var index = -1
            val last = size - 1
            // With no source, value and position are adjusted once before the loop starts.
            if (source == null) {
                var next = position
                next++
                value += -position
                position = next
                index = -1
            }
            while (true) {
                index++
                bytes[index] = value.toByte()
                if (index == last) {
                    // ISO-8859-1 maps each byte to exactly one char, so the name has size
                    // characters.
                    result[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                // Reading begins at start * 3 + 4 and moves forward one byte per character after
                // the first.
                val step = source!![position]
                position++
                value += -step
            }
        }
    }
}
