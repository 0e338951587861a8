/*
 * Holds camera details read through Gson field names and compares, hashes and prints them. equals
 * and hashCode both cover all six fields, so the two stay consistent. toString builds each label
 * with decryptString, passing a length computed from a constant plus a platform call, and joins
 * the labels with the field values. decryptString runs each two-character block through 16 rounds
 * of mixing steps and calls cached methods through reflection. decodeName builds those methods'
 * names from nameBytes, and all calls share the key characters and ReflectionCache.methodCache.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.media.AudioTrack
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

/**
 * focalLengths is the only non-nullable property, so it is the only one hashed and printed without
 * a null fallback.
 */
internal class CameraCharacteristicsData(
    @SerializedName("lens_facing") private val lensFacing: String?,
    @SerializedName("resolutions") private val resolutions: List<String>?,
    @SerializedName("view_angles") private val viewAngles: List<Point>?,
    @SerializedName("focal_lengths") private val focalLengths: List<Float>,
    @SerializedName("sensor_size") private val sensorSize: Point?,
    @SerializedName("missing_camera_characteristics") private val missingCameraCharacteristics: List<String>?
) {
    /**
     * Lists are compared with their own equals, so list fields match only when they have the same
     * elements in the same order, and two nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraCharacteristicsData) return false

        if (lensFacing != other.lensFacing) return false
        if (resolutions != other.resolutions) return false
        if (viewAngles != other.viewAngles) return false
        if (focalLengths != other.focalLengths) return false
        if (sensorSize != other.sensorSize) return false
        if (missingCameraCharacteristics != other.missingCameraCharacteristics) return false

        return true
    }

    /**
     * Each null field adds 0 before the running value is multiplied by 31, so field order affects
     * the hash.
     */
    override fun hashCode(): Int {
        var result = lensFacing?.hashCode() ?: 0
        result = 31 * result + (resolutions?.hashCode() ?: 0)
        result = 31 * result + (viewAngles?.hashCode() ?: 0)
        result = 31 * result + focalLengths.hashCode()
        result = 31 * result + (sensorSize?.hashCode() ?: 0)
        result = 31 * result + (missingCameraCharacteristics?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Each label length is a constant plus a platform call's result, and decryptString keeps
        // only that many characters of its output.
        val lensFacingPartLength = TextUtils.getOffsetBefore("", 0) + 22
        val lensFacingPartHolder = arrayOfNulls<Any>(1)
        decryptString("", lensFacingPartLength, lensFacingPartHolder)
        // intern returns the pooled copy of the label, so equal labels share one String instance.
        val partBeforeLensFacing = (lensFacingPartHolder[0] as String).intern()
        val lensFacing = this.lensFacing

        val resolutionsPartLength = 13 - ExpandableListView.getPackedPositionChild(0L)
        val resolutionsPartHolder = arrayOfNulls<Any>(1)
        decryptString("", resolutionsPartLength, resolutionsPartHolder)
        val partBeforeResolutions = (resolutionsPartHolder[0] as String).intern()
        // A null list prints as "null" because Kotlin's toString on a nullable receiver handles
        // null.
        val resolutionsText = resolutions.toString()

        // Color.argb(0, 0, 0, 0) packs all-zero channels into 0, so this length is 0 + 13 = 13.
        val viewAnglesPartLength = Color.argb(0, 0, 0, 0) + 13
        val viewAnglesPartHolder = arrayOfNulls<Any>(1)
        decryptString("", viewAnglesPartLength, viewAnglesPartHolder)
        val partBeforeViewAngles = (viewAnglesPartHolder[0] as String).intern()
        val viewAnglesText = viewAngles.toString()

        val focalLengthsPartLength = View.resolveSize(0, 0) + 15
        val focalLengthsPartHolder = arrayOfNulls<Any>(1)
        decryptString("", focalLengthsPartLength, focalLengthsPartHolder)
        val partBeforeFocalLengths = (focalLengthsPartHolder[0] as String).intern()
        val focalLengthsText = focalLengths.toString()

        val sensorSizePartLength = (ViewConfiguration.getKeyRepeatDelay() shr 16) + 13
        val sensorSizePartHolder = arrayOfNulls<Any>(1)
        decryptString("", sensorSizePartLength, sensorSizePartHolder)
        val partBeforeSensorSize = (sensorSizePartHolder[0] as String).intern()
        val sensorSizeText = sensorSize.toString()

        val minVolume = AudioTrack.getMinVolume()
        // The sign of the minimum volume adds -1, 0 or 1, so the length is 30, 31 or 32.
        val missingPartLength = (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 31
        val missingPartHolder = arrayOfNulls<Any>(1)
        decryptString("", missingPartLength, missingPartHolder)

        // A null lensFacing or missingCameraCharacteristics is printed as "null" by string
        // concatenation.
        return partBeforeLensFacing + lensFacing + partBeforeResolutions + resolutionsText +
                partBeforeViewAngles + viewAnglesText + partBeforeFocalLengths + focalLengthsText +
                partBeforeSensorSize + sensorSizeText + (missingPartHolder[0] as String).intern() +
                missingCameraCharacteristics + ""
    }
}

/**
 * The shift keys are XORed with a 64-bit constant and cut to Int and then Char, so only the low 16
 * bits reach the mix. The round keys are used as they are.
 */
private val firstShiftKey = '\u9b77'
private val firstRoundKey = '\u2967'
private val secondShiftKey = '\ue028'
private val secondRoundKey = '\u1c16'

// Bytes used to build the names of the runtime-resolved methods
private val nameBytes: ByteArray? = byteArrayOf()

/**
 * The output goes into result[0]. encrypted must be non-null because of the !! on source, and it
 * needs an even length, since each block reads position and position + 1.
 */
private fun decryptString(encrypted: String?, length: Int, result: Array<Any?>) {
    val source = encrypted?.toCharArray()
    val cursor = DecodeState()
    val decrypted = CharArray(source!!.size)
    cursor.position = 0
    val block = CharArray(2)

    // Nothing in this function advances cursor.position. The loop ends only if the method invoked
    // after each finished block moves it forward.
    blocks@ while (cursor.position < source.size) {
        var position = cursor.position
        block[0] = source[position]
        position++
        block[1] = source[position]

        // sum starts at 58224 and drops by 40503 each round, so after round 1 it is 17721. It
        // stays an Int through all 16 rounds.
        var sum = 58224
        var round = 0

        while (true) {
            // After round 16 the two mixed characters are written back at the block's start index
            // before the cursor step runs.
            if (round >= 16) {
                val start = cursor.position
                decrypted[start] = block[0]
                decrypted[start + 1] = block[1]
                // Step method resolved at runtime and cached by id
                try {
                    val args = arrayOf<Any?>(cursor, cursor)
                    val cache = ReflectionCache.methodCache
                    // The method is resolved once and stored under this id, so later blocks skip
                    // class loading and name decoding.
                    var method = cache[522067635]
                    if (method == null) {
                        val maxVolume = AudioTrack.getMaxVolume()
                        val type = ReflectionCache.loadClass(
                            ((if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 15033).toChar(),
                            44 - TextUtils.lastIndexOf("", '0', 0),
                            ExpandableListView.getPackedPositionType(0L) + 2843
                        ) as Class<*>
                        val zero: Byte = 0
                        val zeroCopy: Byte = zero
                        val nameHolder = arrayOfNulls<Any>(1)
                        decodeName(zero, zeroCopy, (zeroCopy + 1).toByte().toInt(), nameHolder)
                        // The resolved method takes two Object parameters and is invoked with null
                        // as the receiver, so it must be static.
                        method = type.getMethod(nameHolder[0] as String, Any::class.java, Any::class.java)
                        cache[522067635] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    // Exceptions thrown by the invoked method come back wrapped by Method.invoke,
                    // so the cause is rethrown when there is one.
                    throw e.cause ?: e
                }
                continue@blocks
            }

            val right = block[1]
            // firstMix XORs the left character plus sum with the left character shifted left by 4
            // plus the low 16 bits of the first shift key.
            val firstMix = (block[0].code + sum) xor
                    ((block[0].code shl 4) + (firstShiftKey.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
            val firstShift = block[0].code ushr 5
            val firstKey = firstRoundKey
            val firstResult: Char = try {
                val args = arrayOf<Any?>(right.code, firstMix, firstShift, firstKey.code)
                val cache = ReflectionCache.methodCache
                var method = cache[709207841]
                if (method == null) {
                    val typeChar = (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar()
                    val cpuTime = android.os.Process.getElapsedCpuTime()
                    val type = ReflectionCache.loadClass(
                        typeChar,
                        (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1) + 38,
                        (ViewConfiguration.getScrollDefaultDelay() shr 16) + 1353
                    ) as Class<*>
                    val zero: Byte = 0
                    val zeroCopy: Byte = zero
                    val nameHolder = arrayOfNulls<Any>(1)
                    decodeName(zero, zeroCopy, zeroCopy.toInt(), nameHolder)
                    val name = nameHolder[0] as String
                    val intType = Int::class.java
                    method = type.getMethod(name, intType, intType, intType, intType)
                    cache[709207841] = method
                }
                (method as Method).invoke(null, *args) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // block[1] is replaced first, and the second half then reads this new value. Swapping
            // the two halves would change every output character.
            block[1] = firstResult

            val left = block[0]
            val secondMix = (block[1].code + sum) xor
                    ((block[1].code shl 4) + (secondShiftKey.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
            val secondShift = block[1].code ushr 5
            val secondKey = secondRoundKey
            val secondResult: Char = try {
                val args = arrayOf<Any?>(left.code, secondMix, secondShift, secondKey.code)
                val cache = ReflectionCache.methodCache
                // This half uses the same cache id as the first half. Once the first half has
                // filled it, this loadClass branch is not reached.
                var method = cache[709207841]
                if (method == null) {
                    val type = ReflectionCache.loadClass(
                        (-1 - android.os.Process.getGidForName("")).toChar(),
                        39 - Color.red(0),
                        ExpandableListView.getPackedPositionType(0L) + 1353
                    ) as Class<*>
                    val zero: Byte = 0
                    val zeroCopy: Byte = zero
                    val nameHolder = arrayOfNulls<Any>(1)
                    decodeName(zero, zeroCopy, zeroCopy.toInt(), nameHolder)
                    val name = nameHolder[0] as String
                    val intType = Int::class.java
                    method = type.getMethod(name, intType, intType, intType, intType)
                    cache[709207841] = method
                }
                (method as Method).invoke(null, *args) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            block[0] = secondResult

            // Moving sum down per round and stopping at 16 rounds sets the exact sequence of sums
            // each block sees.
            sum -= 40503
            round++
        }
    }

    // Only the first length characters are kept, so length must not exceed the source length.
    result[0] = String(decrypted, 0, length)
}

/**
 * size is sizeSeed * 4 + 1. With sizeSeed 0, as in every call here, size is 1 and the loop stores
 * the starting value and returns before it reads nameBytes.
 */
private fun decodeName(sizeSeed: Byte, offsetSeed: Byte, valueSeed: Int, result: Array<Any?>) {
    var index = offsetSeed * 4 + 4
    // The first character code is valueSeed + 104, so the seeds 0 and 1 passed here give starting
    // values 104 and 105.
    var value = valueSeed + 104
    val source = nameBytes
    val size = sizeSeed * 4 + 1
    val decoded = ByteArray(size)
    var position = -1
    val last = size - 1
    // When nameBytes is null, the start index moves up by one and the starting value becomes last
    // minus value.
    if (source == null) {
        index++
        value = last + -value
    }
    while (true) {
        position++
        decoded[position] = value.toByte()
        if (position == last) {
            // Each byte becomes one char with a zero high byte
            result[0] = String(CharArray(decoded.size) { (decoded[it].toInt() and 0xff).toChar() })
            return
        }
        // Each later character is the previous one minus the next byte of nameBytes, read forward
        // from index.
        val step = source!![index]
        index++
        value += -step
    }
}
