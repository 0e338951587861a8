/*
 * Holds the settings for one liveness session and turns a set of flags into effective values with
 * fixed fallbacks. The constructor sets flipEnabled from the device's API level and, on API 33,
 * its model name. applyFlags then stores the flags, may replace the attempt bounds, the global log
 * level, the podium rules registry and flipEnabled, and logs what it applied. The getters read the
 * current flags with fallbacks, so their answers change only when applyFlags replaces the flags.
 * The companion's three private routines build strings through methods looked up by reflection and
 * cached in ReflectionCache.methodCache under integer keys; the constructor and applyFlags call
 * them for the model names and the event name.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Color
import android.graphics.PointF
import android.os.Build
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.Size
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import app.util.strings.DetectionOptions
import com.zenmebex.internal.DecodeState
import com.zenmebex.internal.RunningAnalysis
import com.zenmebex.internal.SdkLogger
import com.zenmebex.internal.LogConfig
import com.zenmebex.internal.LogLevel
import com.zenmebex.internal.PodiumRulesRegistry
import com.zenmebex.internal.ReflectionCache
import com.zenmebex.liveness.sdk.core.ErrorListener
import com.zenmebex.liveness.sdk.core.model.IntegerBounds
import com.zenmebex.liveness.sdk.core.model.Metadata
import java.lang.reflect.Method
import java.util.Locale

class LivenessSettings(
    private val logLevel: SdkLogger = SdkLogger.DEFAULT, // Default
    private val plane: LogConfig = LogConfig.DEFAULT     // Default
) {
    private var startTime: Long? = null
    private var metadata: Metadata? = null
    private var locale: Locale? = null
    private var enabled: Boolean = false
    private var analysisDone: Boolean = false
    private var analysisOptions: ErrorListener? = null
    private var timeout: Int? = null
    private var overrideTimeout: Int? = null
    private var result: IntegerBounds? = null
    private var policy = CustomizationConfig()
    private var captureSettings = DetectionOptions()
    /**
     * Starts as ChallengeKey(2, 0L); no method here replaces it, so getSessionState returns this
     * same instance.
     */
    private var sessionState: ChallengeKey = ChallengeKey(2, 0L)
    private var flags = ABFlags()
    /**
     * Has no initializer because the init block assigns it; applyFlags may overwrite it later.
     */
    private var flipEnabled: Boolean

    init {
        // Enabled below API 33; disabled above it and for the listed API 33 models
        val sdk = Build.VERSION.SDK_INT
        var enabledForDevice = true
        // Trace: SDK 32 keeps true, SDK 34 sets false, and only SDK 33 goes on to compare
        // Build.MODEL against two built names.
        if (sdk >= 33) {
            if (sdk == 33) {
                val first = arrayOfNulls<Any>(1)
                // The index argument comes from a library call on a constant rather than a
                // literal; the resulting string lands in first[0].
                decryptChars(null, 126 - ExpandableListView.getPackedPositionChild(0L), null, "", first)
                val second = arrayOfNulls<Any>(1)
                decryptString("", TextUtils.getOffsetBefore("", 0) + 63703, second)
                // intern does not change the check below, because `in` on an array compares with
                // equals.
                val models = arrayOf((first[0] as String).intern(), (second[0] as String).intern())
                // A match turns the feature off for that model; any other SDK 33 model keeps it
                // on.
                if (Build.MODEL in models) {
                    enabledForDevice = false
                }
            } else {
                enabledForDevice = false
            }
        }
        flipEnabled = enabledForDevice
    }

    fun isEnabled(): Boolean {
        return this.enabled
    }

    fun getMetadata(): Metadata? {
        return this.metadata
    }

    fun getLocale(): Locale? {
        return this.locale
    }

    fun isFlipEnabled(): Boolean {
        return this.flipEnabled
    }

    fun getFlags(): ABFlags {
        return this.flags
    }

    fun getSessionState(): ChallengeKey {
        return this.sessionState
    }

    fun isAnalysisDone(): Boolean {
        return this.analysisDone
    }

    fun getStartTime(): Long? {
        return this.startTime
    }

    fun getResult(): IntegerBounds? {
        return this.result
    }

    fun getAnalysisOptions(): ErrorListener? {
        return this.analysisOptions
    }

    fun getPolicy(): CustomizationConfig {
        return this.policy
    }

    fun customization(): CustomizationConfig = policy

    fun getCaptureSettings(): DetectionOptions {
        return this.captureSettings
    }

    /**
     * Becomes the third fallback in getEffectiveTimeout, after overrideTimeout and
     * flags.shortActionDuration.
     */
    fun setTimeout(newTimeout: Int?) {
        this.timeout = newTimeout
    }

    fun applyFlags(newFlags: ABFlags?) {
        // A null argument leaves everything unchanged, including the stored flags, and nothing is
        // logged.
        if (newFlags == null) return

        val attemptsCount = newFlags.attemptsCount
        if (attemptsCount != null) {
            // result is replaced only when attemptsCount is present; otherwise the value from an
            // earlier call stays.
            result = IntegerBounds(attemptsCount.common, attemptsCount.single)
        }

        val logLevel = newFlags.logLevel
        if (logLevel != null) {
            val mappedPlane = LogLevel.fromValue(logLevel)
            // If fromValue returns null, LogLevel.DEFAULT is set instead, so a present logLevel
            // always changes the global level.
            LogConfig.setLevel(mappedPlane ?: LogLevel.DEFAULT)
        }

        val podiumRules = newFlags.podiumRules
        if (podiumRules != null) {
            PodiumRulesRegistry.update(podiumRules)
        }

        // A null optimizeSemiPlanar keeps the current value; for example, false from the init
        // block on API 34 becomes true when the flags send true.
        flipEnabled = newFlags.optimizeSemiPlanar ?: flipEnabled
        // The flags are replaced whole, so a later call without a field makes the getters fall
        // back to defaults, while result, log level, podium rules and flipEnabled keep what
        // earlier calls set.
        this.flags = newFlags

        // --- Report the applied flags ---
        val elapsed = SystemClock.elapsedRealtime()
        val eventName = arrayOfNulls<Any>(1)
        // The key passed to decryptString shifts by the sign of elapsedRealtime, and the built
        // name is used as the event key.
        decryptString("", 52202 - (if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1), eventName)

        // The logged copy has podiumRules set to null, so the rules are left out of the report
        // while the stored flags keep them.
        SdkLogger.log(
            (eventName[0] as String).intern() to newFlags.copy(podiumRules = null)
        )
    }

    fun getEffectiveTimeout(): Int {
        // The first non-null value wins: with overrideTimeout and shortActionDuration null and
        // timeout 500 the result is 500; if all three are null it is 700.
        return overrideTimeout ?: flags.shortActionDuration ?: timeout ?: 700
    }

    fun isTorchOn(): Boolean {
        return flags.sendBestShot ?: false
    }

    fun isMuted(): Boolean {
        return flags.sendLosslessFrame ?: false
    }

    fun isAutoCapture(): Boolean {
        return flags.sendOnDeviceFrames ?: false
    }

    fun isExposureLocked(): Boolean {
        // Unlike the three getters above, a missing value counts as true here.
        return flags.exposureLocked ?: true
    }

    fun isFeatureEnabled(): Boolean {
        return flags.featureEnabled ?: true
    }

    fun getStringOptions(): List<String> {
        // A null list is returned as an empty list, so callers never get null.
        return flags.encodersBanned ?: emptyList()
    }

    fun isExtraEnabled(): Boolean {
        // A null cameraConfiguration gives false, the same as an explicit false.
        return flags.cameraConfiguration?.nativeNV ?: false
    }

    fun getExtraPrimaryValue(): Int? {
        return flags.cameraConfiguration?.orientation
    }

    fun getExtraSecondaryValue(): Int? {
        return flags.cameraConfiguration?.previewRotation
    }

    fun isExtraAllowed(): Boolean {
        // A null cameraConfiguration or swapUV gives true.
        return flags.cameraConfiguration?.swapUV ?: true
    }

    fun getRecordLimit(): Int {
        // Falls back to 10_000_000 when recordSettings or its bitrate is null.
        return flags.recordSettings?.bitrate ?: 10_000_000
    }

    fun isDebugMode(): Boolean {
        // True exactly when getStringOptions returns a non-empty list.
        return !flags.encodersBanned.isNullOrEmpty()
    }

    fun getResolution(): Size? {
        // Returns null when recordSettings or its resolution is missing.
        val res = flags.recordSettings?.resolution ?: return null
        // Puts the longer side first: 720x1280 gives Size(1280, 720); equal sides take the else
        // branch with the same values.
        return if (res.width > res.height) {
            Size(res.width, res.height)
        } else {
            Size(res.height, res.width)
        }
    }

    companion object {

        /* ---------------------------------------------------------------
         * String decryption state (set when the class loads)
         * --------------------------------------------------------------- */
        private var useDecode: Boolean = true

        private var useCharOffset: Boolean = true

        private var keyIndex: Int = 0
        /**
         * Passed to a reflected method in decryptChars to produce keyDelta, which is subtracted
         * from every output char.
         */
        private var keyOffset: Int = -871539573

        /**
         * Set by initKeys; decryptBytes reads key bytes from it, and decryptChars reads its first
         * byte.
         */
        private var decryptKey: ByteArray? = null

        /**
         * Combined with a fixed constant by XOR in decryptString; both are fixed, so together they
         * act as one fixed mask.
         */
        private var seed: Long = 1954300915101013495L
        /**
         * Each call maps this table through a reflected method into a new array; the field itself
         * is left unchanged.
         */
        private var keyChars: CharArray? = charArrayOf()


        init {
            // Runs when the companion loads, so the key state is set before the first call to any
            // of the routines below.
            initKeys()
        }

        private fun initKeys() {
            decryptKey = byteArrayOf()
            keyIndex = 175
        }

        /* ---------------------------------------------------------------
         * String decryption
         * --------------------------------------------------------------- */
        private fun decryptChars(
            keyIndexArray: IntArray?,
            idx: Int,
            encodedString: String?,
            encodedPayload: String?,
            output: Array<Any?>
        ) {
            val payloadBytes: ByteArray? = encodedPayload?.toByteArray(charset(""))
            val encodedChars: CharArray? = encodedString?.toCharArray()

            // Holds the length and index shared with the reflected step method, which gets it as
            // both arguments.
            val linkStep = DecodeState()

            // Map the key table through the resolved transform
            var table: CharArray? = keyChars
            if (table != null) {
                val length = table.size
                val mapped = CharArray(length)
                for (i in 0 until length) {
                    val c = table[i]
                    val decoded = try {
                        val args = arrayOf<Any?>(c.code)
                        val cache = ReflectionCache.methodCache
                        // The method is looked up once and then reused from the shared cache under
                        // this key.
                        var method = cache[1171116360]
                        if (method == null) {
                            val zeroLength = PointF.length(0.0f, 0.0f)
                            val owner = ReflectionCache.loadClass(
                                ((if (zeroLength > 0.0f) 1 else if (zeroLength == 0.0f) 0 else -1) + 58282).toChar(),
                                (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 37,
                                1806 - (android.os.Process.myTid() shr 22)
                            ) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decryptBytes(0, 0, decryptKey!![0], nameOut)
                            method = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                            // Caching means every later call skips the class load and the name
                            // lookup.
                            cache.put(1171116360, method)
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // Reflection wraps a thrown exception, so its cause is rethrown, letting
                        // callers see the original exception.
                        throw e.cause ?: e
                    }
                    mapped[i] = decoded
                }
                table = mapped
            }

            // Worked out once per call, then subtracted from every char the chosen branch
            // produces.
            val keyDelta = try {
                val args = arrayOf<Any?>(keyOffset)
                val cache = ReflectionCache.methodCache
                var method = cache[-1783601956]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        (-1 - MotionEvent.axisFromString("")).toChar(),
                        41 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                        (ViewConfiguration.getTapTimeout() shr 16) + 2802
                    ) as Class<*>
                    val nameOut = arrayOfNulls<Any>(1)
                    decryptBytes(0, 0, 0, nameOut)
                    method = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                    cache.put(-1783601956, method)
                }
                (method as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }

            if (useDecode) {
                val bytes = payloadBytes!!
                linkStep.length = bytes.size
                val answer = CharArray(linkStep.length)
                linkStep.index = 0
                while (linkStep.index < linkStep.length) {
                    val i = linkStep.index    // answer index
                    // Reads the input backwards: with length 3, answer[0] comes from bytes[2] and
                    // answer[2] from bytes[0].
                    val byteIndex = linkStep.length - 1 - i // reverse mapping
                    // The byte plus idx picks a table entry, and keyDelta is then subtracted from
                    // it.
                    answer[i] = table!![bytes[byteIndex] + idx] - keyDelta
                    try {
                        val args = arrayOf<Any?>(linkStep, linkStep)
                        val cache = ReflectionCache.methodCache
                        var method = cache[1100662938]
                        if (method == null) {
                            val elapsed = SystemClock.elapsedRealtime()
                            val owner = ReflectionCache.loadClass(
                                (ViewConfiguration.getFadingEdgeLength() shr 16).toChar(),
                                (if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1) + 44,
                                1969 - TextUtils.getOffsetAfter("", 0)
                            ) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decryptBytes(0, 0, 0x38, nameOut)
                            method = owner.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            cache.put(1100662938, method)
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                output[0] = String(answer)
                return
            }

            // Branch: Char-based offset path
            if (useCharOffset) {
                val chars = encodedChars!!
                linkStep.length = chars.size
                val answer = CharArray(linkStep.length)
                linkStep.index = 0
                while (linkStep.index < linkStep.length) {
                    val i = linkStep.index      // char index into encodedString / answer index
                    val charIndex = linkStep.length - 1 - i
                    // Same reverse order as the first branch, but the table index is the char code
                    // minus idx.
                    answer[i] = table!![chars[charIndex].code - idx] - keyDelta
                    try {
                        val args = arrayOf<Any?>(linkStep, linkStep)
                        val cache = ReflectionCache.methodCache
                        var method = cache[1100662938]
                        if (method == null) {
                            val packed = ExpandableListView.getPackedPositionForChild(0, 0)
                            val owner = ReflectionCache.loadClass(
                                TextUtils.getOffsetAfter("", 0).toChar(),
                                45 - Color.red(0),
                                1968 - (if (packed < 0L) -1 else if (packed == 0L) 0 else 1)
                            ) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decryptBytes(0, 0, 0x38, nameOut)
                            method = owner.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            cache.put(1100662938, method)
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                output[0] = String(answer)
                return
            }

            // Branch: Table-driven path
            else {
                val indices = keyIndexArray!!
                linkStep.length = indices.size
                val answer = CharArray(linkStep.length)
                linkStep.index = 0
                while (linkStep.index < linkStep.length) {
                    var i = linkStep.index
                    val byteIndex = linkStep.length - 1 - i
                    // Table index is the int minus idx, read in reverse order like the other
                    // branches.
                    answer[i] = table!![indices[byteIndex] - idx] - keyDelta
                    // This branch advances the index itself instead of calling a reflected method.
                    i++
                    linkStep.index = i
                }
                output[0] = String(answer)
                return
            }
        }

        @Suppress("SameParameterValue")
        private fun decryptString(
            encodedInput: String?,
            idx: Int,
            output: Array<Any?>
        ) {
            // A null input throws here because of the non-null assertion.
            val inputArray: CharArray = encodedInput!!.toCharArray()

            val charPacker = RunningAnalysis()
            // The key travels inside charPacker to the reflected method, together with the char
            // code.
            charPacker.key = idx

            val processedChunks = LongArray(inputArray.size)
            charPacker.index = 0
            while (charPacker.index < inputArray.size) {
                val targetChunk = charPacker.index
                val rawChar = inputArray[targetChunk]
                val resolved = try {
                    val args = arrayOf<Any?>(rawChar.code, charPacker, charPacker)
                    val cache = ReflectionCache.methodCache
                    var method = cache[-386325545]
                    if (method == null) {
                        val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                        val owner = ReflectionCache.loadClass(
                            (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1).toChar(),
                            41 - TextUtils.indexOf("", "", 0, 0),
                            (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 2526
                        ) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        decryptBytes(0, 0, 0x15, nameOut)
                        method = owner.getMethod(
                            nameOut[0] as String,
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        cache.put(-386325545, method)
                    }
                    (method as Method).invoke(null, *args) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Each char's Long result is XORed with the mask from seed and the constant before
                // it is stored.
                processedChunks[targetChunk] = resolved xor (seed xor 0x377f92c533f0b6ccL)
                try {
                    val args = arrayOf<Any?>(charPacker, charPacker)
                    val cache = ReflectionCache.methodCache
                    var method = cache[95116605]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (android.os.Process.myTid() shr 22).toChar(),
                            KeyEvent.normalizeMetaState(0) + 43,
                            682 - View.resolveSize(0, 0)
                        ) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        decryptBytes(0, 0, 0x18, nameOut)
                        method = owner.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache.put(95116605, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }

            // Final reconstruction
            val recovered = CharArray(inputArray.size)
            // The index is reset so the second pass starts at the first stored value.
            charPacker.index = 0
            while (charPacker.index < inputArray.size) {
                val recoveredChunk = charPacker.index
                // Only the low 16 bits survive the two casts: a value of 0x10041 becomes 'A'.
                recovered[recoveredChunk] = processedChunks[recoveredChunk].toInt().toChar()
                try {
                    val args = arrayOf<Any?>(charPacker, charPacker)
                    val cache = ReflectionCache.methodCache
                    var method = cache[95116605]
                    if (method == null) {
                        val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                        val owner = ReflectionCache.loadClass(
                            AndroidCharacter.getMirror('0') - 48,
                            43 - Color.red(0),
                            682 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)
                        ) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        decryptBytes(0, 0, 0x18, nameOut)
                        method = owner.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache.put(95116605, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            output[0] = String(recovered)
        }


        private fun decryptBytes(
            magicByte: Byte,
            shiftValue: Short,
            encodedByte: Byte,
            output: Array<Any?>?
        ) {
            // With shiftValue 0, as in every call here, this starts at 3.
            var keyPosition = 3 - shiftValue * 3
            // For example, encodedByte 0x38 (56) gives 122 - 56 = 66.
            var cursorPosition = 122 - encodedByte

            val keysLocal = decryptKey
            // Every call here passes magicByte 0, so size is 1, and the loop stores one byte and
            // returns on its first pass.
            val size = 1 - magicByte * 3
            val decodeBuffer = ByteArray(size)
            var slotIndex = 0
            val lastSlotIndex = size - 1

            if (keysLocal == null) {
                // When no key array is set, the start value becomes keyPosition minus
                // cursorPosition, e.g. 3 - 66 = -63 for the values above.
                cursorPosition = keyPosition + -cursorPosition
                slotIndex = 0
            }

            while (true) {
                // toByte keeps only the low 8 bits of the running value.
                decodeBuffer[slotIndex] = cursorPosition.toByte()
                if (slotIndex == lastSlotIndex) {
                    // Each byte becomes the char with the same low 8 bits
                    output!![0] = String(decodeBuffer, Charsets.ISO_8859_1)
                    return
                }
                // Each further slot subtracts the key byte after the previous position, starting
                // at index keyPosition + 1.
                slotIndex++
                keyPosition++
                cursorPosition += -keysLocal!![keyPosition]
            }
        }

    }
}
