/*
 * Gathers device, OS and app details from Build, the SDK's context and a stored ID, and packs them
 * into SessionInfo and ClientMetadata records. The Build getters feed buildInfo and the display
 * branch of resolveValue, whose selector picks one of those two. getFolderId reads a persisted ID,
 * makes a random UUID when none is stored, and writes the ID back. Several constant strings come
 * from decodeString, which runs each character through methods found by reflection and cached in
 * ReflectionCache; decodeName builds those method names. buildLogout and createVideos assemble the
 * two records.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.media.AudioTrack
import android.os.Build
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import java.lang.reflect.Method
import java.util.UUID

internal object DeviceInfoProvider {

    // Mixed into every decoded character value.
    private val decodeKey = 3953042977655734890L

    // Source bytes for the names of the reflectively resolved decoder methods.
    private val nameBytes = byteArrayOf()

    private val nameOffset = 173

    // The selector sums to l + t: 1 yields the display id, anything else the device name.
    fun resolveValue(args: Array<Any?>, l: Int, t: Int, value: Int): Any = when (l * -665 + t * 334 + l.inv() * -333 + ((l.inv() or value.inv()).inv() or (t or value).inv()) * 333 + ((l.inv() or value).inv() or (t or value.inv()).inv()) * 333) {
        1 -> getDisplay(args)
        else -> buildInfo(args)
    }

    private fun getDecodedName(): String = decodeString("", TextUtils.getOffsetBefore("", 0) + 14549).intern()

    private fun getSdkInt(): String {
        val f = Build.VERSION.SDK_INT.toString()
        return f
    }

    /**
     * Fields follow SessionInfo's order. The three caller strings fill the sixth to eighth slots.
     * The folder ID appears twice joined for deviceIds and once alone for deviceId. The package
     * name is cut to its first 256 characters.
     */
    fun buildLogout(sixthValue: String, seventhValue: String, eighthValue: String): SessionInfo {
        val first = decodeString("", TextUtils.lastIndexOf("", '0', 0, 0) + 14592).intern()
        val release = Build.VERSION.RELEASE
        // getFolderId runs three times in this method. Each call rereads and rewrites the stored
        // ID, and a new UUID is made only when the read returns null.
        val doubleId = getFolderId() + getFolderId()
        val deviceName = resolveValue(arrayOfNulls(0), 344647666, -344647666, System.currentTimeMillis().toInt()) as String
        val folderId = getFolderId()
        val decodedName = getDecodedName()
        val packageName = getPackageName().take(256)
        val last = decodeString("", View.combineMeasuredStates(0, 0) + 14591).intern()
        return SessionInfo(first, release, doubleId, deviceName, folderId, sixthValue, seventhValue, eighthValue, decodedName, packageName, last)
    }

    fun getManufacturer(): String {
        val f = Build.MANUFACTURER
        return f ?: ""
    }

    /**
     * Both key seeds are 35671 minus a platform value shifted right by 16. For any value below
     * 65536 the shift gives 0, so the read and the write use the same seed.
     */
    fun getFolderId(): String {
        var str = SdkPreferences.getString(decodeString("", 35671 - (ViewConfiguration.getScrollDefaultDelay() shr 16)).intern())
        if (str == null) {
            str = UUID.randomUUID().toString()
        }
        // The save runs even when the ID was already stored, so a freshly made UUID is kept for
        // later calls.
        SdkPreferences.save(decodeString("", 35671 - (KeyEvent.getMaxKeyCode() shr 16)).intern() to str)
        return str
    }

    private fun getDevice(): String {
        val f = Build.DEVICE
        return f ?: ""
    }

    fun getBrand(): String {
        val f = Build.BRAND
        return f ?: ""
    }

    private fun getDisplay(args: Array<Any?>): Any {
        val str: String = Build.DISPLAY
        return str
    }

    fun getModel(): String {
        val f = Build.MODEL ?: ""
        return f
    }

    /**
     * Uses the brand unless it is empty or equals a decoded placeholder; otherwise it falls back
     * to the manufacturer, which may itself be empty. An empty model is replaced by a decoded
     * fallback. The two parts are joined by one space, so brand acme and model X1 give "acme X1".
     */
    private fun buildInfo(args: Array<Any?>): Any {
        val brand = getBrand()
        var str: String? = if (brand.isNotEmpty() && brand != decodeString("", ExpandableListView.getPackedPositionGroup(0L) + 38567).intern()) brand else null
        if (str == null) {
            str = getManufacturer()
        }
        val model = getModel().takeIf { it.isNotEmpty() }
            ?: decodeString("", ExpandableListView.getPackedPositionType(0L) + 38567).intern()
        return StringBuilder().append(str).append(' ').append(model).toString()
    }

    /**
     * Both branches of resolveValue return a String, so this cast holds whichever branch the
     * selector picks.
     */
    fun getRunValue(): String = resolveValue(arrayOfNulls(0), 344647666, 0 - 344647666, System.currentTimeMillis().toInt()) as String

    fun getPackageName(): String = OzLivenessSDK.requireContext().packageName

    /**
     * The display slot is filled through resolveValue with the same arguments as getTimeToken. The
     * getFolderId call here also rewrites the stored ID.
     */
    fun createMediaSet(): ClientMetadata.Environment.Device = ClientMetadata.Environment.Device(getManufacturer(), getDevice(), getModel(), resolveValue(arrayOfNulls(0), -1378462541, 1378462542, System.currentTimeMillis().toInt()) as String, getDecodedName(), getSdkInt(), getFolderId())

    fun getTimeToken(): String = resolveValue(arrayOfNulls(0), -1378462541, 1378462542, System.currentTimeMillis().toInt()) as String

    fun createVideos(isVisible: Boolean): ClientMetadata {
        val sdkTag = ClientTags.suffixTag()
        return ClientMetadata(environment = ClientMetadata.Environment(createMediaSet(), includeVideo = isVisible, sdkTag = sdkTag))
    }

    // Decodes an obfuscated literal through methods resolved at runtime.
    private fun decodeString(encoded: String, seed: Int): String {
        // Two passes share one DecodeState. The first pass turns each character into a long, and
        // the second narrows each long to a char. state.seed is set once, and state.index is reset
        // before each pass.
        val chars = encoded.toCharArray()
        val state = DecodeState()
        state.seed = seed
        val length = chars.size
        val values = LongArray(length)
        state.index = 0
        // Nothing in this loop changes state.index directly. The loop relies on the second invoked
        // method to move the index forward.
        while (state.index < chars.size) {
            val i = state.index
            val c = chars[i]
            val methodCache = ReflectionCache.methodCache
            val decoded: Long
            try {
                // The method is resolved once per cache key and then reused, so the class-lookup
                // arguments matter only on the first miss.
                var method = methodCache[-386325545]
                if (method == null) {
                    val maxVolume = AudioTrack.getMaxVolume()
                    val cls = ReflectionCache.loadClass(
                        (1 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)).toChar(),
                        TextUtils.indexOf("", "") + 41,
                        2526 - Color.blue(0)
                    ) as Class<*>
                    method = cls.getMethod(decodeName(0, 1, -1), Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                    methodCache[-386325545] = method
                }
                decoded = (method as Method).invoke(null, c.code, state, state) as Long
            } catch (e: Throwable) {
                // Reflective calls wrap failures in InvocationTargetException. Rethrowing the
                // cause surfaces the decoder's own exception.
                throw e.cause ?: e
            }
            // Only the low 16 bits of this value reach the result, because the second pass narrows
            // each long through toInt to a Char.
            values[i] = decoded xor (decodeKey xor 0x377f92c533f0b6ccL)
            try {
                var method = methodCache[95116605]
                if (method == null) {
                    val cls = ReflectionCache.loadClass(
                        KeyEvent.keyCodeFromString("").toChar(),
                        43 - View.MeasureSpec.getSize(0),
                        682 - ExpandableListView.getPackedPositionGroup(0L)
                    ) as Class<*>
                    method = cls.getMethod(decodeName(0, 0, -1), Any::class.java, Any::class.java)
                    methodCache[95116605] = method
                }
                (method as Method).invoke(null, state, state)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        val result = CharArray(length)
        state.index = 0
        while (state.index < chars.size) {
            val i = state.index
            result[i] = values[i].toInt().toChar()
            try {
                val methodCache = ReflectionCache.methodCache
                // This is the same cache key as in the first pass, so the method resolved there is
                // normally reused. This branch's lookup runs only if the entry is missing.
                var method = methodCache[95116605]
                if (method == null) {
                    val gravity = Gravity.getAbsoluteGravity(0, 0).toChar()
                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                    val cls = ReflectionCache.loadClass(
                        gravity,
                        (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 43,
                        TextUtils.indexOf("", '0', 0) + 683
                    ) as Class<*>
                    method = cls.getMethod(decodeName(0, 0, -1), Any::class.java, Any::class.java)
                    methodCache[95116605] = method
                }
                (method as Method).invoke(null, state, state)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        return String(result)
    }

    // Builds a method name from the name bytes; each byte becomes one character.
    private fun decodeName(lengthSeed: Byte, valueSeed: Short, offsetSeed: Byte): String {
        // Every call here passes lengthSeed 0, which gives length 1 - 0 * 4 = 1. The first ++i
        // then makes i equal length, so the loop never reads nameBytes.
        val length = 1 - lengthSeed * 4
        var offset = offsetSeed + 4
        var value = valueSeed * 3 + 98
        val source = nameBytes
        val bytes = ByteArray(length)
        var i = 0
        bytes[i] = value.toByte()
        // Each later byte subtracts the next source byte from the running value, starting one past
        // offsetSeed + 4.
        while (++i != length) {
            offset++
            value = -source[offset] + value
            bytes[i] = value.toByte()
        }
        // Masking with 0xff maps each byte to a char from 0 to 255 instead of sign-extending
        // negative bytes.
        return String(CharArray(length) { (bytes[it].toInt() and 0xff).toChar() })
    }
}

/** What buildLogout tells of the session's client: the platform, the OS, the device and the app. */
internal data class SessionInfo(
    val platform: String,
    val osVersion: String,
    val deviceIds: String,
    val deviceName: String,
    val deviceId: String,
    val sixthValue: String,
    val seventhValue: String,
    val eighthValue: String,
    val sdkName: String,
    val packageName: String,
    val label: String,
)

/** The client's metadata: the environment it runs in. */
internal data class ClientMetadata(val environment: Environment) {
    /**
     * Groups the device record with the includeVideo flag and the SDK tag that createVideos
     * supplies.
     */
    data class Environment(val device: Device, val includeVideo: Boolean, val sdkTag: String) {
        data class Device(
            val manufacturer: String,
            val device: String,
            val model: String,
            val display: String,
            val name: String,
            val sdkVersion: String,
            val deviceId: String,
        )
    }
}
