package com.zenmebex.internal

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

class ConfigEntry {
    @SerializedName("key")
    lateinit var key: String
        private set
    @SerializedName("value")
    lateinit var value: String
        private set
    @SerializedName("id")
    private lateinit var id: String
    @SerializedName("createdAt")
    private lateinit var createdAt: String
    @SerializedName("updatedAt")
    private lateinit var updatedAt: String

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConfigEntry) return false

        if (key != other.key) return false
        if (value != other.value) return false
        if (id != other.id) return false
        if (createdAt != other.createdAt) return false
        if (updatedAt != other.updatedAt) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + value.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + updatedAt.hashCode()
        return result
    }

    override fun toString(): String {
        val firstChar = (3759 - (ViewConfiguration.getEdgeSlop() shr 16)).toChar()
        val pointLength = PointF.length(0.0f, 0.0f)
        val firstShift = if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1
        val firstResult = arrayOfNulls<Any>(1)
        decodeText("", "\u0000\u0000\u0000\u0000", firstChar, "", firstShift, firstResult)
        val beforeKey = (firstResult[0] as String).intern()

        val secondChar = (ViewConfiguration.getWindowTouchSlop() shr 8).toChar()
        val secondShift = ViewConfiguration.getTapTimeout() shr 16
        val secondResult = arrayOfNulls<Any>(1)
        decodeText("", "\u0000\u0000\u0000\u0000", secondChar, "", secondShift, secondResult)
        val beforeValue = (secondResult[0] as String).intern()

        val thirdChar = (23072 - View.resolveSize(0, 0)).toChar()
        val thirdShift = ExpandableListView.getPackedPositionChild(0L) - 443362871
        val thirdResult = arrayOfNulls<Any>(1)
        decodeText("", "\u0000\u0000\u0000\u0000", thirdChar, "", thirdShift, thirdResult)
        val beforeId = (thirdResult[0] as String).intern()

        val fourthChar = (ViewConfiguration.getWindowTouchSlop() shr 8).toChar()
        val fourthShift = -1 - TextUtils.lastIndexOf("", '0', 0, 0)
        val fourthResult = arrayOfNulls<Any>(1)
        decodeText("", "\u0000\u0000\u0000\u0000", fourthChar, "", fourthShift, fourthResult)
        val beforeCreatedAt = (fourthResult[0] as String).intern()

        val minVolume = AudioTrack.getMinVolume()
        val fifthChar = (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1).toChar()
        val fifthShift = TextUtils.indexOf("", '0') + 1
        val fifthResult = arrayOfNulls<Any>(1)
        decodeText("", "\u0000\u0000\u0000\u0000", fifthChar, "", fifthShift, fifthResult)
        val beforeUpdatedAt = (fifthResult[0] as String).intern()

        return beforeKey + key + beforeValue + value + beforeId + id + beforeCreatedAt + createdAt +
            beforeUpdatedAt + updatedAt + ""
    }

companion object {
    private var imageBytes: ByteArray? = byteArrayOf()
    private var maxRetries = 139
    private var locationData: Long = 7306645764130280347L
    private var playerCount = 916001691
    private var experimentManager: Char = '•'

    // Decodes an obfuscated string into stringArray[0]; the mixing steps are looked up reflectively.
    private fun decodeText(
        key: String,
        metadata: String,
        encryptedChars: Char,
        encryptedKey: String,
        keyLength: Int,
        stringArray: Array<Any?>
    ) {
        val keyArray: CharArray = encryptedKey.toCharArray()
        val metadataArray: CharArray = metadata.toCharArray()
        val inputArray: CharArray = key.toCharArray()
        val state = DecodeState()

        val keyCopy: CharArray = keyArray.copyOf()
        val metadataCopy: CharArray = metadataArray.copyOf()
        keyCopy[0] = (keyCopy[0].code xor encryptedChars.code).toChar()
        metadataCopy[2] = (metadataCopy[2].code + keyLength).toChar()
        val result = CharArray(inputArray.size)
        state.index = 0
        while (state.index < inputArray.size) {
            try {
                val methodCache = ReflectionCache.methodCache
                var firstMethod: Any? = methodCache[-949388321]
                if (firstMethod == null) {
                    val target = ReflectionCache.loadClass(
                        (Color.red(0) + 58282).toChar(),
                        37 - TextUtils.indexOf("", ""),
                        1806 - Color.alpha(0)
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeBytes(0, (0 or 0x34).toShort(), -1, name)
                    firstMethod = target.getMethod(name[0] as String, Any::class.java)
                    methodCache[-949388321] = firstMethod
                }
                val first = (firstMethod as Method).invoke(null, state) as Int

                var secondMethod: Any? = methodCache[796049249]
                if (secondMethod == null) {
                    val target = ReflectionCache.loadClass(
                        (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                        43 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                        (android.os.Process.myPid() shr 22) + 682
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeBytes(0, (0 or 0x35).toShort(), -1, name)
                    secondMethod = target.getMethod(name[0] as String, Any::class.java)
                    methodCache[796049249] = secondMethod
                }
                val second = (secondMethod as Method).invoke(null, state) as Int

                val mixedKey = keyCopy[state.index % 4].code * 32718
                val firstMetadataChar = metadataCopy[first]
                var thirdMethod: Any? = methodCache[-1746602943]
                if (thirdMethod == null) {
                    val quartDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                    val elapsedNanos = SystemClock.elapsedRealtimeNanos()
                    val target = ReflectionCache.loadClass(
                        (59959 - (if (quartDegrees > 0.0) 1 else if (quartDegrees == 0.0) 0 else -1)).toChar(),
                        54 - (if (elapsedNanos < 0L) -1 else if (elapsedNanos == 0L) 0 else 1),
                        921 - (ViewConfiguration.getScrollDefaultDelay() shr 16)
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeBytes(0, (0 or 0x36).toShort(), -1, name)
                    thirdMethod = target.getMethod(
                        name[0] as String, Any::class.java,
                        Integer.TYPE, Integer.TYPE
                    )
                    methodCache[-1746602943] = thirdMethod
                }
                (thirdMethod as Method).invoke(null, state, mixedKey, firstMetadataChar.code)

                val mixedSecondKey = keyCopy[second].code * 32718
                val secondMetadataChar = metadataCopy[first]
                var fourthMethod: Any? = methodCache[1566419377]
                if (fourthMethod == null) {
                    val target = ReflectionCache.loadClass(
                        ((ViewConfiguration.getLongPressTimeout() shr 16) + 55052).toChar(),
                        39 - TextUtils.getOffsetAfter("", 0),
                        1119 - (ViewConfiguration.getWindowTouchSlop() shr 8)
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeBytes(0, 0, -1, name)
                    fourthMethod = target.getMethod(name[0] as String, Integer.TYPE, Integer.TYPE)
                    methodCache[1566419377] = fourthMethod
                }
                val mixedChar = (fourthMethod as Method).invoke(null, mixedSecondKey, secondMetadataChar.code) as Char

                metadataCopy[second] = mixedChar
                keyCopy[second] = state.currentChar
                val position = state.index
                val inputChar = inputArray[position]
                result[position] = ((keyCopy[second].code xor inputChar.code).toLong() xor
                    (locationData xor 0x65666b9c3699139bL) xor
                    (playerCount.toLong() xor 0x65666b9c3699139bL).toInt().toLong() xor
                    (experimentManager.code.toLong() xor 0x65666b9c3699139bL).toInt().toChar().code.toLong())
                    .toInt().toChar()
                state.index = position + 1
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        stringArray[0] = String(result)
    }

    // Builds a string from the byte table into output[0].
    private fun decodeBytes(sizeSeed: Int, startValue: Short, offset: Byte, output: Array<Any?>) {
        var toIndex = offset + 4
        var outputChar = startValue + 65
        val destinationArray = ByteArray(1 - sizeSeed * 4)
        val lastIndex = destinationArray.size - 1
        val source = imageBytes
        if (source == null) {
            outputChar = lastIndex + toIndex
        }
        var outputIndex = 0
        while (true) {
            destinationArray[outputIndex] = outputChar.toByte()
            toIndex++
            if (outputIndex == lastIndex) {
                output[0] = String(destinationArray, Charsets.ISO_8859_1)
                return
            }
            outputIndex++
            outputChar += source!![toIndex]
        }
    }
}
}
