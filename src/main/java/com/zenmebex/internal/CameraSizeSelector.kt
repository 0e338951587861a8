/*
 * Chooses a 4:3 camera preview Size and reports whether the sensor and display axes are swapped.
 * pickBestSize and pickClosestArea filter the caller's choices with the same test: the size must
 * have the ratio of the value from fetchSizeProxy and fit inside a cap built by scaleToWidth. When
 * nothing passes, both fall back to 640x480. The log tag and messages in pickBestSize come from
 * decode. decode finds its helper methods by reflection, names them with decodeMethodName, and
 * keeps them in ReflectionCache.methodCache so that later calls skip the lookup.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.SystemClock
import android.util.Size
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.lang.reflect.Method
import kotlin.math.abs
import kotlin.math.sign

object CameraSizeSelector {

    // Source bytes for the reflectively looked-up method names.
    private val NAME_BYTES: ByteArray = ByteArray(0)
    /**
     * Combined with a second constant inside decode to form the XOR mask applied to every
     * transformed character.
     */
    private const val STRING_KEY: Long = 7508740282681891605L

    // Aspect ratio every preview size has to match.
    private val ASPECT_RATIO = Size(4, 3)

    // True when sensor and display axes are swapped for the given display rotation.
    @JvmStatic
    fun isRotation(sensorOrientation: Int, displayOrientation: Int): Boolean {
        // Portrait rotations are swapped only for 90 or 270 degree sensors, so ROTATION_0 with
        // sensor 90 returns true.
        if (displayOrientation == Surface.ROTATION_0 || displayOrientation == Surface.ROTATION_180) {
            if (sensorOrientation == 90 || sensorOrientation == 270) {
                return true
            }
        }
        // Display values outside the four Surface rotations always return false.
        if (displayOrientation != Surface.ROTATION_90 && displayOrientation != Surface.ROTATION_270) {
            return false
        }
        // For example, ROTATION_90 with sensor 0 returns true, while ROTATION_90 with sensor 90
        // returns false.
        return sensorOrientation == 0 || sensorOrientation == 180
    }

    // Decodes an obfuscated string; the per-character transform and the index step are loaded reflectively.
    private fun decode(encoded: String, key: Int): String {
        val chars = encoded.toCharArray()
        val state = DecodeState()
        state.key = key
        val length = chars.size
        val values = LongArray(length)
        state.index = 0
        // The first pass fills values, the second builds the chars. Both loops stop only when the
        // reflective step call has moved state.index to the end.
        try {
            while (state.index < chars.size) {
                val index = state.index
                val cache = ReflectionCache.methodCache
                // The method is looked up only on a cache miss and then stored under this key, so
                // it is loaded once per process unless the cache is cleared.
                var transform = cache[-386325545]
                if (transform == null) {
                    val loaded = ReflectionCache.loadClass(
                        View.MeasureSpec.getSize(0).toChar(),
                        KeyEvent.getModifierMetaStateMask().toByte() + 42,
                        2526 - KeyEvent.keyCodeFromString("")
                    ) as Class<*>
                    transform = loaded.getMethod(
                        decodeMethodName(0, 0, 0),
                        Int::class.javaPrimitiveType,
                        Any::class.java,
                        Any::class.java
                    )
                    cache[-386325545] = transform
                }
                // The transform receives the character code plus the shared DecodeState and
                // returns a Long, which is unmasked on the next line.
                val mixed = (transform as Method).invoke(null, chars[index].code, state, state) as Long
                values[index] = mixed xor (STRING_KEY xor 0x377f92c533f0b6ccL)

                var step = cache[95116605]
                if (step == null) {
                    val loaded = ReflectionCache.loadClass(
                        (ViewConfiguration.getDoubleTapTimeout() shr 16).toChar(),
                        43 - (android.os.Process.myPid() shr 22),
                        View.getDefaultSize(0, 0) + 682
                    ) as Class<*>
                    step = loaded.getMethod(decodeMethodName(0, 1, 0), Any::class.java, Any::class.java)
                    cache[95116605] = step
                }
                (step as Method).invoke(null, state, state)
            }

            // The second pass resets the index and reuses the cached step method. Its fallback
            // lookup mirrors the one in the first pass.
            val decoded = CharArray(length)
            state.index = 0
            while (state.index < chars.size) {
                val index = state.index
                // toInt().toChar() keeps only the low 16 bits of each unmasked value.
                decoded[index] = values[index].toInt().toChar()
                val cache = ReflectionCache.methodCache
                var step = cache[95116605]
                if (step == null) {
                    val loaded = ReflectionCache.loadClass(
                        (1 - SystemClock.elapsedRealtimeNanos().sign).toChar(),
                        (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 43,
                        android.os.Process.getElapsedCpuTime().sign + 681
                    ) as Class<*>
                    step = loaded.getMethod(decodeMethodName(0, 1, 0), Any::class.java, Any::class.java)
                    cache[95116605] = step
                }
                (step as Method).invoke(null, state, state)
            }
            return String(decoded)
        } catch (e: Throwable) {
            // Method.invoke wraps exceptions in InvocationTargetException, so the cause is
            // rethrown to surface the real failure.
            throw e.cause ?: e
        }
    }

    /**
     * Integer division keeps the ratio. A 4:3 base gives 640x480 at width 640, 960x720 at 960 and
     * 1280x960 at 1280.
     */
    private fun scaleToWidth(size: Size, width: Int): Size = Size(width, size.height * width / size.width)

    /**
     * If targetSize is in choices, it is returned unchanged. Otherwise the widest 4:3 choice no
     * larger than 960x720 is returned, or 640x480 if there is none. Device details and every
     * choice are logged first.
     */
    @JvmStatic
    fun pickBestSize(choices: Array<Size>?, targetSize: Size?): Size {
        val tag = decode("", Color.green(0) + 12821).intern()
        val deviceHeader = decode("", 13093 - (ViewConfiguration.getKeyRepeatDelay() shr 16)).intern()
        SdkLogger.log(
            tag,
            deviceHeader + DeviceInfoProvider.getManufacturer() + " " + DeviceInfoProvider.getModel() + " " +
                DeviceInfoProvider.resolveValue(arrayOfNulls(0), -1378462541, 1378462542, System.currentTimeMillis().toInt()) as String
        )
        SdkLogger.log(tag, decode("", (KeyEvent.getMaxKeyCode() shr 16) + 60589).intern())

        if (choices != null) {
            for (size in choices) {
                SdkLogger.log(tag, decode("", ImageFormat.getBitsPerPixel(0) + 8118).intern() + size)
            }
        }

        // Size.equals compares width and height, so any equal instance counts as a match.
        val isChoicesContainSelected = targetSize != null && choices?.contains(targetSize) == true

        if (isChoicesContainSelected) {
            SdkLogger.log(tag, decode("", ExpandableListView.getPackedPositionForGroup(0).sign + 61001).intern() + targetSize)
            return targetSize!!
        }

        SdkLogger.log(tag, decode("", 50671 - View.getDefaultSize(0, 0)).intern())
        val maxSize = scaleToWidth(ASPECT_RATIO, 960)
        if (choices != null) {
            // Cross-multiplication tests the ratio without division. For choices 1920x1080,
            // 1280x960, 800x600 and 640x480, the first has the wrong ratio and the second exceeds
            // the cap, so 800x600 wins.
            val best = choices.asSequence()
                .filter { input ->
                    input.width * (fetchSizeProxy(arrayOfNulls(0), -80702401, 80702401, System.currentTimeMillis().toInt()) as Size).height ==
                        input.height * (fetchSizeProxy(arrayOfNulls(0), -80702401, 80702401, System.currentTimeMillis().toInt()) as Size).width &&
                        input.width <= maxSize.width &&
                        input.height <= maxSize.height
                }
                .maxByOrNull { it.width }
            if (best != null) {
                return best
            }
        }
        return scaleToWidth(ASPECT_RATIO, 640)
    }

    /**
     * Returns the 4:3 choice within 1280x960 whose pixel count is nearest w*h. For w=700 and h=500
     * (350000 pixels), 640x480 is 42800 away and 800x600 is 130000 away, so 640x480 wins.
     * maxByOrNull and minByOrNull keep the first of equal candidates.
     */
    @JvmStatic
    fun pickClosestArea(choices: Array<Size>?, w: Int, h: Int): Size {
        // Computed in Int, so very large w and h overflow.
        val targetPixelCount = w * h
        val maxSize = scaleToWidth(ASPECT_RATIO, 1280)

        if (choices != null) {
            val best = choices.asSequence()
                .filter { input ->
                    input.width * (fetchSizeProxy(arrayOfNulls(0), -80702401, 80702401, System.currentTimeMillis().toInt()) as Size).height ==
                        input.height * (fetchSizeProxy(arrayOfNulls(0), -80702401, 80702401, System.currentTimeMillis().toInt()) as Size).width &&
                        input.width <= maxSize.width &&
                        input.height <= maxSize.height
                }
                .minByOrNull { abs(targetPixelCount - it.width * it.height) }
            if (best != null) {
                return best
            }
        }
        return scaleToWidth(ASPECT_RATIO, 640)
    }

    /**
     * Returns the same 4:3 Size that the filters compare against.
     */
    @JvmStatic
    fun fetchSize(): Size = fetchSizeProxy(arrayOfNulls(0), -80702401, 80702401, System.currentTimeMillis().toInt()) as Size

    /**
     * Every argument is ignored and ASPECT_RATIO is always returned.
     */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun fetchSizeProxy(args: Array<Any?>, key: Int, keyComplement: Int, timestamp: Int): Any = ASPECT_RATIO

    /**
     * Builds length*3+1 characters. The first is set from second, and each later one subtracts the
     * next NAME_BYTES entry, starting after position 3 - first*3. With length 0, the loop writes
     * one character and stops before reading NAME_BYTES.
     */
    private fun decodeMethodName(first: Int, second: Int, length: Int): String {
        var value = 101 - second * 3
        var position = 3 - first * 3
        val out = ByteArray(length * 3 + 1)
        val last = out.size - 1
        var index = 0
        while (true) {
            out[index] = value.toByte()
            position++
            if (index == last) {
                break
            }
            index++
            value -= NAME_BYTES[position]
        }
        // Each byte is widened as unsigned, so every character lies in 0..255.
        return String(CharArray(out.size) { (out[it].toInt() and 0xff).toChar() })
    }
}
