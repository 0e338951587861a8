/*
 * Converts a YUV_420_888 camera Image into one packed byte array, with the full Y plane first and
 * interleaved chroma after it, and can copy that array back into another Image's planes. The
 * conversion runs once, lazily, on the first access to data, flag or copyInto. It writes into a
 * ByteCache array that is reused when the next frame has the same size. convertFrame uses a bulk
 * copy when settings request it or when the chroma planes are shown to share one interleaved
 * buffer; otherwise it walks each plane with PlaneCopier and honours the crop. The error message
 * text is built at runtime by decryptString and decodeName, which call methods found by
 * reflection.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.lang.reflect.Method
import kotlin.LazyThreadSafetyMode

/** Wraps a YUV_420_888 camera [Image] and lazily packs it into one Y + interleaved chroma byte array. */
class YuvFrame(
    val image: Image,
    private val settings: LivenessSettings,
    private val buffers: ByteCache = ByteCache()
) {
    /**
     * Holds at most one array and hands it back while the requested size matches; a different size
     * allocates a new array and drops the old one. Frames that share one cache share one output
     * array, so converting a later frame of the same size overwrites the bytes an earlier frame
     * returned from data.
     */
    class ByteCache {
        private var data: ByteArray? = null

        fun obtain(size: Int): ByteArray {
            val current = data
            if (current != null && current.size == size) return current
            return ByteArray(size).also { data = it }
        }
    }

    val width: Int
        get() = image.width
    val height: Int
        get() = image.height
    /**
     * Image.timestamp is in nanoseconds, so integer division by 1000 gives microseconds and drops
     * the remainder; 1,234,567 ns becomes 1234.
     */
    val timestampMicros: Long
        get() = image.timestamp / 1000L

    /**
     * NONE mode takes no lock, so the first access to data, flag or copyInto must not race another
     * thread. The conversion runs once, and later reads return the same pair.
     */
    private val pairValue: Pair<ByteArray, Boolean> by lazy(LazyThreadSafetyMode.NONE) {
        convertFrame()
    }
    val data: ByteArray
        get() = pairValue.first

    /** True when the chroma bytes follow the Y plane in V/U order, false for U/V order. */
    val flag: Boolean
        get() = pairValue.second

    /**
     * Writes the packed bytes into target's planes using each target plane's own strides. The
     * source is read as a crop-width by crop-height Y grid followed by a half-size chroma grid, so
     * the target must be at least as large as this image's crop rectangle. Reading pairValue runs
     * the conversion if it has not run yet.
     */
    fun copyInto(target: Image) {
        val pair = pairValue
        val bytes = pair.first
        val flag = pair.second
        val width = image.cropRect.width()
        val height = image.cropRect.height()
        val targetLayers = target.planes

        PlaneCopier.copyPlaneToBuffer(
            bytes, 0, width, 1, targetLayers[0], width, height)

        // chunk is where chroma starts. For a 640 x 480 crop it is 307200, and each chroma plane
        // gets 320 x 240 samples, read every second byte from rows 640 bytes long.
        val chunk = width * height
        // With flag true the byte at chunk is V, which goes to plane 2, and U sits one byte later
        // and goes to plane 1; the else branch swaps these offsets for U/V order.
        if (flag) {
            PlaneCopier.copyPlaneToBuffer(
                bytes, chunk + 1, width, 2, targetLayers[1], width / 2, height / 2)
            PlaneCopier.copyPlaneToBuffer(
                bytes, chunk, width, 2, targetLayers[2], width / 2, height / 2)
        } else {
            PlaneCopier.copyPlaneToBuffer(
                bytes, chunk, width, 2, targetLayers[1], width / 2, height / 2)
            PlaneCopier.copyPlaneToBuffer(
                bytes, chunk + 1, width, 2, targetLayers[2], width / 2, height / 2)
        }
    }

    private fun convertFrame(): Pair<ByteArray, Boolean> {
        // Any other format fails here before any plane is read; the message is the decoded text
        // with the format code appended.
        if (image.format != ImageFormat.YUV_420_888) {
            val message = arrayOfNulls<Any>(1)
            decryptString("", "", Color.alpha(0).toChar(), "", MotionEvent.axisFromString("") + 1, message)
            throw IllegalArgumentException((message[0] as String).intern() + image.format)
        }

        val crop = image.cropRect
        val cropW = crop.width()
        val cropH = crop.height()
        val planes = image.planes

        val chunk = cropW * cropH
        // Y takes one byte per pixel and the two quarter-size chroma planes together take half as
        // much again, so 640 x 480 needs 460800 bytes.
        val outBuffer = buffers.obtain(chunk * 3 / 2)

        // pixelMismatch is true when the crop does not cover the whole image; a bulk copy would
        // then include pixels outside the crop.
        val croppedOrigin = (crop.left != 0) || (crop.top != 0)
        val pixelMismatch =
            croppedOrigin ||
                (cropW != image.width) ||
                (cropH != image.height)

        // pixelInterleaved requires tightly packed rows and chroma samples every second byte,
        // which is the layout in which the U and V buffers can be two views of one interleaved
        // block.
        val pixelInterleaved =
            (planes[0].getRowStride() == cropW) &&
                (planes[0].getPixelStride() == 1) &&
                (planes[1].getRowStride() == cropW) &&
                (planes[1].getPixelStride() == 2) &&
                (planes[2].getRowStride() == cropW) &&
                (planes[2].getPixelStride() == 2)

        // Copies the Y plane, then one byte of the first chroma plane and the rest from the second one.
        fun writeNV21(firstChroma: Int, secondChroma: Int) {
            // These relative bulk gets advance each buffer's position. The second chroma buffer
            // starts one byte into the interleaved block, so one leading byte from the first
            // chroma buffer plus chunk / 2 - 1 bytes from the second fill the chroma half; for 640
            // x 480 that is 1 + 153599 bytes.
            planes[0].buffer.get(outBuffer, 0, chunk)
            planes[firstChroma].buffer.get(outBuffer, chunk, 1)
            planes[secondChroma].buffer.get(outBuffer, chunk + 1, chunk / 2 - 1)
        }

        // Settings request a direct copy in V/U order
        if (settings.isExtraEnabled() && settings.isExposureLocked()) {
            // This branch checks neither the crop nor the strides, so it relies on the planes
            // already having the interleaved layout.
            writeNV21(firstChroma = 2, secondChroma = 1)
            return outBuffer to true
        }

        // V/U is tried before U/V. sharesBuffer(planes[2], planes[1]) confirms that U begins one
        // byte after V in the same memory, which makes V's first byte the first chroma byte.
        if (!pixelMismatch && pixelInterleaved && sharesBuffer(planes[2], planes[1])) {
            writeNV21(firstChroma = 2, secondChroma = 1)
            return outBuffer to true
        }

        // Settings request a direct copy in U/V order
        if (settings.isExtraEnabled() && !settings.isExposureLocked()) {
            writeNV21(firstChroma = 1, secondChroma = 2)
            return outBuffer to false
        }
        // Same bulk copy for the U/V layout, where V begins one byte after U; flag false reports
        // that order.
        if (!pixelMismatch && pixelInterleaved && sharesBuffer(planes[1], planes[2])) {
            writeNV21(firstChroma = 1, secondChroma = 2)
            return outBuffer to false
        }

        // Fallback: copy each plane honouring the crop rectangle
        PlaneCopier.copyCroppedPlane(planes[0], outBuffer, 0, 1, 0, crop)
        PlaneCopier.copyCroppedPlane(
            planes[1], outBuffer, chunk + 1, 2, 1, crop)
        PlaneCopier.copyCroppedPlane(
            planes[2], outBuffer, chunk, 2, 1, crop)
        return outBuffer to true
    }

    /** Checks whether [q] starts one byte after [p] in the same memory by flipping a byte of [p]. */
    private fun sharesBuffer(p: Image.Plane, q: Image.Plane): Boolean {
        val hotspot = p.buffer
        // A byte that already differs rules out shared memory, so the write test runs only when
        // byte 1 of p equals byte 0 of q. Absolute get and put leave both buffer positions
        // unchanged.
        if (hotspot.get(1) == q.buffer.get(0)) {
            val original = p.buffer.get(1)
            // Bitwise inversion always yields a different byte, for example 0x0F becomes 0xF0, so
            // if q's first byte follows the change, the two buffers share memory.
            val inverted = original.toInt().inv().toByte()
            // A put or get that throws, such as a put on a read-only buffer, counts as not shared.
            val result = try {
                p.buffer.put(1, inverted)
                q.buffer.get(0) == inverted
            } catch (_: Exception) {
                false
            } finally {
                // Restores p's byte even when the comparison threw, so the frame's pixels are left
                // as they were; a failed restore is ignored.
                try {
                    p.buffer.put(1, original)
                } catch (_: Exception) {
                }
            }
            if (result) return true
        }
        return false
    }

    companion object {
        private val encodedKeys: ByteArray? = ByteArray(0)
        private val xorSeed: Int = 117
        /**
         * keyMask, keyInt and keyChar are each xored with the same 64-bit constant for every
         * decoded character. keyInt and keyChar are then narrowed to Int and Char, so only their
         * low bits reach the result.
         */
        private var keyMask = 1812726009866821687L
        private var keyInt = 916001691
        private var keyChar = '\u139b'

        /** Decodes an obfuscated string; the key mixing is done by methods looked up through reflection. */
        private fun decryptString(
            cipherText: String,
            secondKeyText: String,
            firstKeyMask: Char,
            firstKeyText: String,
            secondKeyDelta: Int,
            result: Array<Any?>
        ) {
            val firstKeySource = firstKeyText.toCharArray()
            val secondKeySource = secondKeyText.toCharArray()
            val data = cipherText.toCharArray()
            val state = CipherState()
            val key1 = CharArray(firstKeySource.size)
            val key2 = CharArray(secondKeySource.size)
            // The key texts are copied so that the xor into key1[0] and the addition into key2[2]
            // change only the local arrays.
            System.arraycopy(firstKeySource, 0, key1, 0, firstKeySource.size)
            System.arraycopy(secondKeySource, 0, key2, 0, secondKeySource.size)
            key1[0] = (key1[0].code xor firstKeyMask.code).toChar()
            key2[2] = (key2[2].code + secondKeyDelta.toChar().code).toChar()
            val plain = CharArray(data.size)
            state.index = 0
            // Each pass decodes one character. Four reflected methods are resolved once and kept
            // in methodCache under fixed keys. The first two return indices from state, the third
            // updates state from mixed key values, and the fourth returns a char that replaces
            // key2[slot2].
            while (state.index < data.size) {
                try {
                    val methodCache = ReflectionCache.methodCache

                    var firstMethod = methodCache[-949388321]
                    if (firstMethod == null) {
                        val owner = ReflectionCache.loadClass(
                            (58281 - TextUtils.lastIndexOf("", '0', 0)).toChar(),
                            37 - Color.alpha(0),
                            1806 - TextUtils.getCapsMode("", 0, 0)
                        ) as Class<*>
                        val b: Byte = 2
                        val b1 = (b - 3).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(b.toShort(), b1.toShort(), (b1 + 1).toByte().toShort(), name)
                        firstMethod = owner.getMethod(name[0] as String, Any::class.java)
                        methodCache[-949388321] = firstMethod
                    }
                    // slot1 indexes key2 and slot2 indexes both key1 and key2 below, so both
                    // values must lie inside those arrays.
                    val slot1 = (firstMethod as Method).invoke(null, state) as Int

                    var secondMethod = methodCache[796049249]
                    if (secondMethod == null) {
                        val ownerChar = View.getDefaultSize(0, 0).toChar()
                        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        val scrollFriction = ViewConfiguration.getScrollFriction()
                        val owner = ReflectionCache.loadClass(
                            ownerChar,
                            (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1) + 43,
                            683 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)
                        ) as Class<*>
                        val b = (xorSeed and 3).toByte()
                        val b1 = (-b).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(b.toShort(), b1.toShort(), (b1 + 1).toByte().toShort(), name)
                        secondMethod = owner.getMethod(name[0] as String, Any::class.java)
                        methodCache[796049249] = secondMethod
                    }
                    val slot2 = (secondMethod as Method).invoke(null, state) as Int

                    // Indexing modulo 4 cycles through the first four chars of key1.
                    val mixed1 = key1[state.index % 4].code * 32718
                    val keyChar1 = key2[slot1]
                    var thirdMethod = methodCache[-1746602943]
                    if (thirdMethod == null) {
                        val owner = ReflectionCache.loadClass(
                            (59959 - TextUtils.getTrimmedLength("")).toChar(),
                            53 - (KeyEvent.getMaxKeyCode() shr 16),
                            921 - TextUtils.getTrimmedLength("")
                        ) as Class<*>
                        val b: Byte = 0
                        val b1 = (b - 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(b.toShort(), b1.toShort(), (b1 + 1).toByte().toShort(), name)
                        thirdMethod = owner.getMethod(
                            name[0] as String, Any::class.java, Int::class.java, Int::class.java)
                        methodCache[-1746602943] = thirdMethod
                    }
                    (thirdMethod as Method).invoke(null, state, mixed1, keyChar1.code)

                    val mixed2 = key1[slot2].code * 32718
                    val keyChar2 = key2[slot1]
                    var fourthMethod = methodCache[1566419377]
                    if (fourthMethod == null) {
                        val ownerChar = ((android.os.Process.myTid() shr 22) + 55052).toChar()
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                        val owner = ReflectionCache.loadClass(
                            ownerChar,
                            (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) + 38,
                            1120 - (if (currentThreadTimeMillis < -1L) -1
                            else if (currentThreadTimeMillis == -1L) 0 else 1)
                        ) as Class<*>
                        val b: Byte = -1
                        val name = arrayOfNulls<Any>(1)
                        decodeName(54.toShort(), b.toShort(), (b + 1).toByte().toShort(), name)
                        fourthMethod = owner.getMethod(name[0] as String, Int::class.java, Int::class.java)
                        methodCache[1566419377] = fourthMethod
                    }
                    val mixedChar = (fourthMethod as Method).invoke(null, mixed2, keyChar2.code) as Char

                    key2[slot2] = mixedChar
                    // key1[slot2] takes state.value as set by the reflected calls, and that char
                    // is then folded into the output.
                    key1[slot2] = state.value
                    val index = state.index
                    val cipherChar = data[index]
                    // The output char is the low 16 bits of the xor of the updated key char, the
                    // cipher char and the three companion key values.
                    plain[index] = (key1[slot2].code.toLong() xor
                        cipherChar.code.toLong() xor
                        (keyMask xor 0x65666b9c3699139bL) xor
                        (keyInt.toLong() xor 0x65666b9c3699139bL).toInt().toLong() xor
                        (keyChar.code.toLong() xor 0x65666b9c3699139bL).toInt().toChar().code.toLong()
                        ).toInt().toChar()
                    state.index = index + 1
                } catch (e: Throwable) {
                    // Method.invoke wraps a thrown exception in InvocationTargetException, so
                    // rethrowing the cause surfaces the called method's own exception; other
                    // failures are rethrown unchanged.
                    throw e.cause ?: e
                }
            }
            // Callers read the plain text back through the one-element result array.
            result[0] = String(plain)
        }

        /** Decodes a short method name from [encodedKeys]. */
        private fun decodeName(d1: Short, d2: Short, d3: Short, target: Array<Any?>) {
            val src = encodedKeys
            // The name always has an odd number of bytes, d3 * 2 + 1, so a d3 of 2 gives five. i1
            // is the running byte value and i2 is the read position in encodedKeys.
            val len = d3.toInt() * 2 + 1
            var i1 = 119 - d1
            var i2 = d2 + 4
            val newData = ByteArray(len)
            val last = len - 1
            if (src == null) {
                i1 -= last
            }
            var i = 0
            // Each step stores i1 first and subtracts the next encodedKeys byte only when another
            // output byte remains. A one-byte name therefore reads no source bytes.
            while (true) {
                newData[i] = i1.toByte()
                if (i == last) break
                i2++
                i1 -= src!![i2]
                i++
            }
            // Each byte becomes one char with a zero high byte
            target[0] = String(CharArray(len) { (newData[it].toInt() and 0xff).toChar() })
        }
    }
}

/** Copies between an [Image]'s planes and a packed Y + interleaved chroma array, by row and pixel strides. */
internal object PlaneCopier {
    /** Copies a [width] x [height] plane of [src] (from [offset], [srcRowStride] bytes a row, [srcPixelStride] a pixel) into [target]. */
    fun copyPlaneToBuffer(src: ByteArray, offset: Int, srcRowStride: Int, srcPixelStride: Int, target: Image.Plane, width: Int, height: Int) {
        // Uses absolute puts, so the target buffer's position is untouched, and writes exactly
        // width x height samples; padding bytes in the target rows keep their old values. src must
        // hold at least offset + (height - 1) * srcRowStride + (width - 1) * srcPixelStride + 1
        // bytes.
        val buffer = target.buffer
        for (row in 0 until height) {
            for (col in 0 until width) {
                buffer.put(row * target.rowStride + col * target.pixelStride, src[offset + row * srcRowStride + col * srcPixelStride])
            }
        }
    }

    /** Copies the [crop] of [plane], subsampled by [shift], into [out] from [offset], [outPixelStride] bytes a pixel. */
    fun copyCroppedPlane(plane: Image.Plane, out: ByteArray, offset: Int, outPixelStride: Int, shift: Int, crop: Rect) {
        val buffer = plane.buffer
        // shr truncates odd sizes, so a crop 101 wide gives 50 chroma columns.
        val width = crop.width() shr shift
        val height = crop.height() shr shift
        for (row in 0 until height) {
            // For a crop with left 10 and top 20 and a shift of 1, reading starts at plane row 10
            // + row and column 5, each scaled by the plane's strides.
            val start = ((crop.top shr shift) + row) * plane.rowStride + (crop.left shr shift) * plane.pixelStride
            for (col in 0 until width) {
                // Output rows are width samples apart at outPixelStride bytes each, so with a
                // stride of 2 a chroma row spans the crop width in bytes, matching the Y row
                // length.
                out[offset + (row * width + col) * outPixelStride] = buffer.get(start + col * plane.pixelStride)
            }
        }
    }
}
