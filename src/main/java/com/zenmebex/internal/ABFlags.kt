/*
 * Checks an SdkConfig before its analyses mode is accepted, and throws SoundSettings with a
 * composed message on the first rule that fails. When configs has no onlineLicense, features and
 * expires must be set, analysesMode must either carry a valid signature under masterLicenseKey or
 * appear in appIds, and the expiry must not have passed. Otherwise only licenseKey and webApiUrl
 * must be set. Every message fragment and both crypto algorithm names come from two companion
 * decoders, which write into a one-element out array that callers cast and intern. The decoders
 * look up helper methods by reflection, cache them in ReflectionCache.methodCache by integer key,
 * and step companion counters that are shared and unsynchronized.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.ImageFormat
import android.media.AudioTrack
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import app.sdk.core.common.crypto.SoundSettings
import license.config.SdkConfig
import java.lang.reflect.Method
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Date
import kotlin.text.Charsets

/**
 * Has no instance state; every field the methods touch lives in the companion object, so all
 * instances share the same counters and decoder data.
 */
@Suppress("SpellCheckingInspection", "PrivatePropertyName", "PropertyName")
class ABFlags {

    /**
     * Returns normally only when the branch chosen by configs?.onlineLicense passes all its
     * checks; each failure throws SoundSettings at once, so later checks never run. getPublicKey
     * turns the key text produced by getSendOnDeviceFrames.setMediaSet into X.509 key bytes; its
     * default is getSendOnDeviceFrames.getMediaSet, and callers can pass another function to
     * supply key bytes directly.
     */
    fun setMediaSet(
        thiz: SdkConfig,
        analysesMode: String,
        label: String?,
        verificationSignature: String?,
        getPublicKey: (String) -> ByteArray = { getSendOnDeviceFrames.getMediaSet(it) },
    ) {
        // configs may be null; the ?. operator on the next line then sends control into the
        // offline branch, where publicKey will also be null.
        val deviceLock = thiz.configs
        // Holds the decoded label fragment plus label. It stays null when label is null, so the
        // later append adds an empty string. Each branch that sets it throws right after, so a
        // value never carries over between checks.
        var suffix: String? = null
        // True both when configs is null and when it has no onlineLicense, so the else branch can
        // read deviceLock without a null check.
        if (deviceLock?.onlineLicense == null) {
            // A missing features value fails first, before expires or the signature are looked at.
            if (thiz.features == null) {
                val builder = StringBuilder()
                val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                // compareTo yields -1, 0 or 1; here and below such platform results only shape the
                // char and int arguments handed to the decoders.
                val c = (packedPositionForChild.compareTo(0L) + 1).toChar()
                val i = 2101776389 - (Process.myPid() shr 22)
                val os = arrayOfNulls<Any>(1)
                // The decoder leaves its result in os[0] rather than returning it; the cast on the
                // next line needs that slot filled with a String.
                decodeString("", "", c, "", i, os)
                val builder1 = builder.append((os[0] as String).intern())
                // label only lengthens the message; with a null label the text is the prefix
                // followed directly by the tail.
                if (label != null) {
                    val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                    val labelMask = (13852 - currentThreadTimeMillis.compareTo(-1L)).toChar()
                    val labelShift = View.MeasureSpec.makeMeasureSpec(0, 0)
                    val labelOut = arrayOfNulls<Any>(1)
                    decodeString("", "", labelMask, "", labelShift, labelOut)
                    suffix = (labelOut[0] as String).intern() + label
                }
                val builder2 = builder1.append(suffix ?: "")
                val i1 = ((Process.getThreadPriority(0) + 20) shr 6) + 11
                val i2 = (KeyEvent.getMaxKeyCode() shr 16) + 16
                val maxVolume = AudioTrack.getMaxVolume()
                val i3 = 131 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)
                val os1 = arrayOfNulls<Any>(1)
                decodeShiftedString(i1, "", true, i2, i3, os1)
                // The thrown message is the decoded prefix, the optional label fragment, then a
                // tail from decodeShiftedString called with rotation i1, reverse true, length i2
                // and offset i3.
                throw SoundSettings(builder2.append((os1[0] as String).intern()).toString())
            }
            // expires must be non-null here because the expiry test later in this branch
            // dereferences it with !!.
            if (thiz.expires == null) {
                val builder = StringBuilder()
                val c = (ViewConfiguration.getScrollBarSize() shr 8).toChar()
                val i = KeyEvent.getModifierMetaStateMask().toByte() + 2101776390
                val os = arrayOfNulls<Any>(1)
                decodeString("", "", c, "", i, os)
                val builder1 = builder.append((os[0] as String).intern())
                if (label != null) {
                    val labelMask = (13851 - Gravity.getAbsoluteGravity(0, 0)).toChar()
                    val labelShift = -1 - TextUtils.lastIndexOf("", '0', 0)
                    val labelOut = arrayOfNulls<Any>(1)
                    decodeString("", "", labelMask, "", labelShift, labelOut)
                    suffix = (labelOut[0] as String).intern() + label
                }
                val builder2 = builder1.append(suffix ?: "")
                val i1 = (ViewConfiguration.getPressedStateDuration() shr 16) + 11
                val i2 = 16 - TextUtils.indexOf("", "")
                val i3 = 130 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
                val os1 = arrayOfNulls<Any>(1)
                decodeShiftedString(i1, "", true, i2, i3, os1)
                throw SoundSettings(builder2.append((os1[0] as String).intern()).toString())
            }
            // Reads the key from configs again rather than from deviceLock; when configs is null
            // this is null, and the flow falls to the appIds check or the missing-part checks.
            val publicKey = thiz.configs?.masterLicenseKey
            // Three cases. A non-empty signature with a non-empty key goes to verification. An
            // empty signature with a null key goes to the appIds allowlist. Any other mix reaches
            // the last branch and throws; for example, an empty signature with an empty key string
            // is not null, so it skips the allowlist and fails at the empty-signature check.
            if (!verificationSignature.isNullOrEmpty() && !publicKey.isNullOrEmpty()) {
                // The overload returns Signature.verify's result or throws its own SoundSettings.
                // False therefore means the signature did not match analysesMode under this key.
                if (!setMediaSet(analysesMode, publicKey, verificationSignature, getPublicKey)) {
                    val c = (Color.alpha(0) + 35561).toChar()
                    val i = ViewConfiguration.getTouchSlop() shr 8
                    val os = arrayOfNulls<Any>(1)
                    decodeString("", "", c, "", i, os)
                    throw SoundSettings((os[0] as String).intern())
                }
            } else if (verificationSignature.isNullOrEmpty() && publicKey == null) {
                // Without a signature and key, the value has to be one of the configured ones
                val allowedValues = thiz.appIds
                // Allowed values are trimmed but analysesMode is not: appIds [" abc "] accepts
                // "abc" but not " abc". A null appIds list always fails.
                if (allowedValues == null || !allowedValues.map { it.trim() }.contains(analysesMode)) {
                    val builder = StringBuilder()
                    // reverse is false in this call, so only the offset, the per-char transform
                    // and the rotation shape the prefix.
                    val i = (ViewConfiguration.getTapTimeout() shr 16) + 17
                    val i1 = ExpandableListView.getPackedPositionGroup(0L) + 22
                    val i2 = 128 - TextUtils.indexOf("", "", 0)
                    val os = arrayOfNulls<Any>(1)
                    decodeShiftedString(i, "", false, i1, i2, os)
                    val builder1 = builder.append((os[0] as String).intern()).append(analysesMode)
                    val c = ((ViewConfiguration.getMinimumFlingVelocity() shr 16) + 10358).toChar()
                    val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                    val i3 = 1 - zoomControlsTimeout.compareTo(0L)
                    val os1 = arrayOfNulls<Any>(1)
                    decodeString("", "", c, "", i3, os1)
                    val builder2 = builder1.append((os1[0] as String).intern())
                    // allowedValues is null here only when appIds was null; appending the null
                    // joined string then writes the text null into the message.
                    throw SoundSettings(
                        builder2.append(allowedValues?.joinToString()).append(')').toString()
                    )
                }
            } else {
                // A signature that is null or empty while a key string exists fails here; a
                // signature that is present without a usable key fails at the next check.
                if (verificationSignature.isNullOrEmpty()) {
                    val c = (ExpandableListView.getPackedPositionType(0L) + 39231).toChar()
                    val i = -1580908964 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
                    val os = arrayOfNulls<Any>(1)
                    decodeString("", "", c, "", i, os)
                    throw SoundSettings((os[0] as String).intern())
                }
                if (publicKey.isNullOrEmpty()) {
                    val c = (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar()
                    val i = TextUtils.getOffsetAfter("", 0) + 149225531
                    val os = arrayOfNulls<Any>(1)
                    decodeString("", "", c, "", i, os)
                    throw SoundSettings((os[0] as String).intern())
                }
            }
            // Both sources give milliseconds since the epoch; Instant is used only from API 26,
            // where java.time is available.
            val now = if (Build.VERSION.SDK_INT >= 26) Instant.now().toEpochMilli() else System.currentTimeMillis()
            // expires is read as seconds and scaled to milliseconds, and the check fails only when
            // now is strictly later. For expires 10 the deadline is 10000 ms: now 10000 passes,
            // now 10001 throws.
            if (now - thiz.expires!! * 1000 > 0.0f) {
                val i = 17 - Color.red(0)
                val i1 = 28 - (ViewConfiguration.getScrollDefaultDelay() shr 16)
                val i2 = 129 - Color.green(0)
                val os = arrayOfNulls<Any>(1)
                decodeShiftedString(i, "", true, i1, i2, os)
                val prefix = (os[0] as String).intern()
                // The message shows the current time and the expiry time, both formatted by
                // Date.toString in the default time zone.
                val currentDate = Date().toString()
                val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                val i3 = zoomControlsTimeout.compareTo(0L) + 1
                val i4 = TextUtils.getTrimmedLength("") + 39
                val i5 = 130 - View.getDefaultSize(0, 0)
                val os1 = arrayOfNulls<Any>(1)
                decodeShiftedString(i3, "", false, i4, i5, os1)
                val middle = (os1[0] as String).intern()
                // Scaled as a Long, so the Date receives the full millisecond value.
                val expiresAtMillis = thiz.expires!!.toLong() * 1000
                throw SoundSettings(prefix + currentDate + middle + Date(expiresAtMillis))
            }
        } else {
            // The online branch only checks that licenseKey and webApiUrl are present; no
            // signature, allowlist or expiry test runs for it.
            if (deviceLock.onlineLicense?.licenseKey == null) {
                val builder = StringBuilder()
                val c = ExpandableListView.getPackedPositionGroup(0L).toChar()
                val i = 2101776389 - TextUtils.indexOf("", "", 0, 0)
                val os = arrayOfNulls<Any>(1)
                decodeString("", "", c, "", i, os)
                val builder1 = builder.append((os[0] as String).intern())
                if (label != null) {
                    val labelMask = (13851 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar()
                    val labelShift = -1 - ImageFormat.getBitsPerPixel(0)
                    val labelOut = arrayOfNulls<Any>(1)
                    decodeString("", "", labelMask, "", labelShift, labelOut)
                    suffix = (labelOut[0] as String).intern() + label
                }
                val builder2 = builder1.append(suffix ?: "")
                val i1 = Color.alpha(0) + 25
                val i2 = 30 - TextUtils.indexOf("", "")
                val i3 = (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 129
                val os1 = arrayOfNulls<Any>(1)
                decodeShiftedString(i1, "", false, i2, i3, os1)
                throw SoundSettings(builder2.append((os1[0] as String).intern()).toString())
            }
            // Checked only after licenseKey, so a config missing both reports the licenseKey
            // message.
            if (deviceLock.onlineLicense?.webApiUrl == null) {
                val builder = StringBuilder()
                val c = Color.red(0).toChar()
                val i = 2101776388 - KeyEvent.getModifierMetaStateMask().toByte()
                val os = arrayOfNulls<Any>(1)
                decodeString("", "", c, "", i, os)
                val builder1 = builder.append((os[0] as String).intern())
                if (label != null) {
                    val labelMask = ((ViewConfiguration.getScrollDefaultDelay() shr 16) + 13851).toChar()
                    val labelShift = -1 - TextUtils.lastIndexOf("", '0')
                    val labelOut = arrayOfNulls<Any>(1)
                    decodeString("", "", labelMask, "", labelShift, labelOut)
                    suffix = (labelOut[0] as String).intern() + label
                }
                val builder2 = builder1.append(suffix ?: "")
                // Unlike the other presence checks, this tail comes from decodeString rather than
                // decodeShiftedString.
                val c1 = (47116 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)).toChar()
                val i1 = 950156800 - TextUtils.lastIndexOf("", '0')
                val os1 = arrayOfNulls<Any>(1)
                decodeString("", "", c1, "", i1, os1)
                throw SoundSettings(builder2.append((os1[0] as String).intern()).toString())
            }
        }
    }

    // Verifies verificationSignature over analysesMode with the decoded public key
    internal fun setMediaSet(
        analysesMode: String,
        publicKey: String,
        verificationSignature: String,
        getPublicKey: (String) -> ByteArray,
    ): Boolean {
        // runCatching captures any failure in the steps below, such as an unknown algorithm, a
        // malformed key or a bad signature encoding. The key text passes through
        // getSendOnDeviceFrames.setMediaSet and then getPublicKey to become X.509 bytes, while
        // getSendOnDeviceFrames.getMediaSet turns the signature text into bytes.
        return runCatching {
            val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            val i = elapsedRealtimeNanos.compareTo(0L) + 9
            val i1 = View.MeasureSpec.makeMeasureSpec(0, 0) + 13
            val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
            val i2 = 117 - packedPositionForGroup.compareTo(0L)
            val os = arrayOfNulls<Any>(1)
            decodeShiftedString(i, "", false, i1, i2, os)
            // Signature and KeyFactory are built from decoded names, so an unsupported name throws
            // NoSuchAlgorithmException and takes the generic error path below.
            val algorithm = Signature.getInstance((os[0] as String).intern())
            val keySpecBytes = getSendOnDeviceFrames.setMediaSet(publicKey)
            val keySpec = X509EncodedKeySpec(getPublicKey(keySpecBytes))
            val c = (20328 - View.MeasureSpec.getSize(0)).toChar()
            val i3 = -1673376966 - ExpandableListView.getPackedPositionGroup(0L)
            val os1 = arrayOfNulls<Any>(1)
            decodeString("", "", c, "", i3, os1)
            algorithm.initVerify(KeyFactory.getInstance((os1[0] as String).intern()).generatePublic(keySpec))

            // The signed data is the UTF-8 encoding of analysesMode, so the signer must have used
            // the same encoding and the exact text, whitespace included.
            val sdkConfigBytes = analysesMode.toByteArray(Charsets.UTF_8)

            algorithm.update(sdkConfigBytes)
            // verify returns false for a well-formed signature that does not match; only
            // exceptions reach recoverCatching.
            algorithm.verify(getSendOnDeviceFrames.getMediaSet(verificationSignature))
        }.onSuccess {
            // Only steps the shared counters; the Boolean result passes through unchanged.
            val seed = checkCounter + 25
            run = seed % 128
        }.recoverCatching { e ->
            SdkLogger.log("${e.message}")
            // recoverCatching always ends by throwing, so every failure leaves this method as
            // SoundSettings. IllegalArgumentException and InvalidKeySpecException, raised while
            // decoding text or building the key, pick the key-rejected message; anything else gets
            // the generic one.
            val keyRejected = if (e is IllegalArgumentException) {
                val seed = run + 73
                checkCounter = seed % 128
                true
            } else {
                e is InvalidKeySpecException
            }
            val message: String
            if (keyRejected) {
                val seed = checkCounter + 47
                run = seed % 128
                // The parity of the stepped counter only selects between two argument sets for the
                // same decoder. With checkCounter 0, seed is 47, run becomes 47 and the odd branch
                // runs.
                if (seed % 2 == 0) {
                    val packedPositionForChild = ExpandableListView.getPackedPositionForChild(1, 0)
                    val c = (44226 ushr packedPositionForChild.compareTo(1L)).toChar()
                    // Kotlin masks Int shift counts to their low five bits, so shl 83 shifts by
                    // 19.
                    val i = (ViewConfiguration.getScrollBarSize() shl 83) - 1396812394
                    val os = arrayOfNulls<Any>(1)
                    decodeString("", "", c, "", i, os)
                    message = os[0] as String
                } else {
                    val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                    val c = (packedPositionForChild.compareTo(0L) + 44226).toChar()
                    val i = (ViewConfiguration.getScrollBarSize() shr 8) - 1396812394
                    val os = arrayOfNulls<Any>(1)
                    decodeString("", "", c, "", i, os)
                    message = os[0] as String
                }
            } else {
                val c = (35561 - TextUtils.getOffsetAfter("", 0)).toChar()
                val i = TextUtils.lastIndexOf("", '0') + 1
                val os = arrayOfNulls<Any>(1)
                decodeString("", "", c, "", i, os)
                message = os[0] as String
            }
            // Throwing inside recoverCatching turns the result into a failure holding this
            // SoundSettings, which getOrThrow then rethrows.
            throw SoundSettings(message.intern())
        }.getOrThrow()
    }

    /**
     * Holds all mutable state of the class. The counters are plain vars written by every decode
     * call with no locking, so concurrent calls interleave their updates.
     */
    companion object {
        /**
         * Byte table read by decodeName from index start + 5 onward. Whether it is null changes
         * how decodeName derives its first byte.
         */
        private var nameTable: ByteArray? = null
        private var nameSeed = 0

        /**
         * Companion initializers and init blocks run in textual order: the two properties above
         * get their initial values, initNameTable overwrites them, and then the counters below are
         * set. If nameTable were declared after this block, its null initializer would undo
         * initNameTable.
         */
        init {
            initNameTable()
        }

        // Counters stepped by the string decoders and the signature check
        private var flowIndex = 0
        /**
         * The decoders step flowSeed and flowIndex modulo 128, and these never reach the decoded
         * text. The signature check steps checkCounter and run modulo 128, and their parity picks
         * the argument set for the key-rejected message.
         */
        private var flowSeed = 1
        private var checkCounter = 0
        private var run = 1
        /**
         * These three are each XORed with 0x65666b9c3699139b before being mixed into every output
         * char of decodeString; nothing in this class reassigns them.
         */
        private var getMediaSet = 7306645764130280347L
        private var setAnalyses = 916001691
        private var setMediaSet = '\ub29f'
        /**
         * Passed as the second argument to the per-char transform in decodeShiftedString for every
         * character.
         */
        private var getAnalyses = 1880453962

        /**
         * Leaves a non-null table, so decodeName keeps base + 65 as its first byte instead of
         * subtracting it from the last index.
         */
        private fun initNameTable() {
            nameTable = byteArrayOf()
            nameSeed = 48
        }

        // Decodes data with a key and seed, stepping through helpers looked up by reflection and cached
        private fun decodeString(data: String, seed: String, keyMask: Char, key: String, seedShift: Int, out: Array<Any?>) {
            // Preconditions: key has at least one char and seed at least three, since keyChars[0]
            // and seedChars[2] are written before the loop. A non-empty data string also reads
            // keyChars[i % 4], so the key then needs four chars.
            val keySource = key.toCharArray()
            // Each step overwrites flowIndex from the same flowSeed, so only (flowSeed + 95) % 128
            // remains; for example, flowSeed 1 leaves flowIndex 96.
            var counter = flowSeed + 111
            flowIndex = counter % 128
            counter = flowSeed + 19
            flowIndex = counter % 128
            val seedSource = seed.toCharArray()
            counter = flowSeed + 95
            flowIndex = counter % 128
            val dataChars = data.toCharArray()
            // change carries the loop position in its getMediaSet field, and every reflected
            // helper below is handed this same object, so its fields link the steps of one
            // character.
            val change = StatusChange()
            val length = keySource.size
            val keyChars = CharArray(length)
            val length1 = seedSource.size
            val seedChars = CharArray(length1)
            System.arraycopy(keySource, 0, keyChars, 0, length)
            System.arraycopy(seedSource, 0, seedChars, 0, length1)
            // keyMask alters only the first key char. toChar truncates seedShift to 16 bits before
            // it is added to the third seed char, and the sum wraps at 65536; for example,
            // seedShift 65537 adds 1.
            keyChars[0] = (keyChars[0].code xor keyMask.code).toChar()
            seedChars[2] = (seedChars[2].code + seedShift.toChar().code).toChar()
            val length2 = dataChars.size
            val result = CharArray(length2)
            change.getMediaSet = 0
            while (change.getMediaSet < length2) {
                // Each helper is fetched once per integer key and then reused from the cache on
                // later characters and calls. A lookup loads a class from three numeric arguments
                // and names the method through decodeName.
                val cache = ReflectionCache.methodCache
                val readIndex = try {
                    var method = cache.get(-949388321)
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (58282 - Color.argb(0, 0, 0, 0)).toChar(),
                            TextUtils.indexOf("", "", 0, 0) + 37,
                            TextUtils.lastIndexOf("", '0', 0, 0) + 1807,
                        ) as Class<*>
                        val b: Byte = 0
                        val b1 = (b - 1).toByte()
                        val names = arrayOfNulls<Any>(1)
                        decodeName(b.toShort(), b1.toInt(), (b1.toInt() and 0x34).toByte(), names)
                        method = owner.getMethod(names[0] as String, Any::class.java)
                        cache.put(-949388321, method)
                    }
                    (method as Method).invoke(null, change) as Int
                } catch (e: Throwable) {
                    // Reflection wraps a helper's exception in InvocationTargetException, so
                    // rethrowing the cause surfaces the original. Lookup errors without a cause
                    // are rethrown as they are.
                    throw e.cause ?: e
                }
                val writeIndex = try {
                    var method = cache.get(796049249)
                    if (method == null) {
                        val c1 = (TextUtils.indexOf("", '0') + 1).toChar()
                        val convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                        val owner = ReflectionCache.loadClass(
                            c1,
                            43 - (if (convertQuartSecToDecDegrees > 0.0) 1
                            else if (convertQuartSecToDecDegrees == 0.0) 0 else -1),
                            (ViewConfiguration.getLongPressTimeout() shr 16) + 682,
                        ) as Class<*>
                        val b: Byte = 0
                        val b1 = (b - 1).toByte()
                        val names = arrayOfNulls<Any>(1)
                        decodeName(b.toShort(), b1.toInt(), (b1.toInt() and 0x35).toByte(), names)
                        method = owner.getMethod(names[0] as String, Any::class.java)
                        cache.put(796049249, method)
                    }
                    (method as Method).invoke(null, change) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The third helper is called with change, a key char scaled by 32718 and the seed
                // char at readIndex. Its return value is unused, and change.AnalysisRequest is
                // read afterwards.
                val i1 = keyChars[change.getMediaSet % 4].code * 32718
                val c1 = seedChars[readIndex]
                try {
                    var method = cache.get(-1746602943)
                    if (method == null) {
                        val c2 = (TextUtils.lastIndexOf("", '0', 0) + 59960).toChar()
                        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        val owner = ReflectionCache.loadClass(
                            c2,
                            53 - (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1),
                            View.resolveSizeAndState(0, 0, 0) + 921,
                        ) as Class<*>
                        val b: Byte = 0
                        val b1 = (b - 1).toByte()
                        val names = arrayOfNulls<Any>(1)
                        decodeName(b.toShort(), b1.toInt(), (b1.toInt() and 0x36).toByte(), names)
                        method = owner.getMethod(
                            names[0] as String,
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                        )
                        cache.put(-1746602943, method)
                    }
                    (method as Method).invoke(null, change, i1, c1.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The fourth helper computes the new seed char for writeIndex from the key char
                // there and the seed char at readIndex.
                val i2 = keyChars[writeIndex].code * 32718
                val c2 = seedChars[readIndex]
                val charValue = try {
                    var method = cache.get(1566419377)
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            ((ViewConfiguration.getTouchSlop() shr 8) + 55052).toChar(),
                            Color.argb(0, 0, 0, 0) + 39,
                            TextUtils.lastIndexOf("", '0', 0, 0) + 1120,
                        ) as Class<*>
                        val b: Byte = 0
                        val b1 = (b - 1).toByte()
                        val names = arrayOfNulls<Any>(1)
                        decodeName(b.toShort(), b1.toInt(), (b1 + 1).toByte(), names)
                        method = owner.getMethod(
                            names[0] as String,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                        )
                        cache.put(1566419377, method)
                    }
                    (method as Method).invoke(null, i2, c2.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Both arrays are rewritten at writeIndex, so later characters see state left by
                // earlier ones, and the order of the four helper calls therefore matters.
                seedChars[writeIndex] = charValue
                keyChars[writeIndex] = change.AnalysisRequest
                val index = change.getMediaSet
                val c3 = dataChars[index]
                // The output char is the new key char XOR the data char XOR the three companion
                // terms. The Int and Char conversions keep only the low 32 and 16 bits of those
                // terms, and the final toInt().toChar() keeps the low 16 bits of the whole.
                result[index] = (((keyChars[writeIndex].code xor c3.code).toLong()
                        xor (getMediaSet xor 0x65666b9c3699139bL)
                        xor (setAnalyses.toLong() xor 0x65666b9c3699139bL).toInt().toLong()
                        xor (setMediaSet.code.toLong() xor 0x65666b9c3699139bL).toInt().toChar().code.toLong())
                    .toInt()).toChar()
                // Advancing from the local copy of the index ends the loop once it reaches the
                // data length.
                change.getMediaSet = index + 1
            }
            out[0] = String(result)
        }

        // Decodes data by offsetting, rotating and optionally reversing its characters
        private fun decodeShiftedString(rotation: Int, data: String, reverse: Boolean, length: Int, offset: Int, out: Array<Any?>) {
            // Reads source[0 until length], so data needs at least length chars. The loop index
            // lives in state.setAnalyses and is never incremented here, so the loop ends only if
            // the reflected (state, state) helper advances it.
            val source = data.toCharArray()
            val state = DecodeState()
            var result = CharArray(length)
            state.setAnalyses = 0
            while (true) {
                val index = state.setAnalyses
                if (index >= length) {
                    break
                }
                state.setMediaSet = source[index]
                // Each char is first raised by offset, wrapping at 65536, then replaced by the
                // reflected transform of that code and getAnalyses.
                result[index] = (offset + state.setMediaSet.code).toChar()
                val c = result[index]
                val key = getAnalyses
                val cache = ReflectionCache.methodCache
                val charValue = try {
                    var method = cache.get(1872778960)
                    if (method == null) {
                        val c1 = (View.MeasureSpec.makeMeasureSpec(0, 0) + 34358).toChar()
                        val scrollFriction = ViewConfiguration.getScrollFriction()
                        val uptimeMillis = SystemClock.uptimeMillis()
                        val owner = ReflectionCache.loadClass(
                            c1,
                            42 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1),
                            2568 - uptimeMillis.compareTo(0L),
                        ) as Class<*>
                        val b: Byte = 0
                        val b1 = (b - 1).toByte()
                        val names = arrayOfNulls<Any>(1)
                        decodeName(b.toShort(), b1.toInt(), (b1.toInt() and 0x37).toByte(), names)
                        method = owner.getMethod(
                            names[0] as String,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                        )
                        cache.put(1872778960, method)
                    }
                    (method as Method).invoke(null, c.code, key) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                result[index] = charValue
                try {
                    var method = cache.get(755709374)
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (Gravity.getAbsoluteGravity(0, 0) + 40374).toChar(),
                            (ViewConfiguration.getTouchSlop() shr 8) + 42,
                            1158 - TextUtils.getTrimmedLength(""),
                        ) as Class<*>
                        val b: Byte = 0
                        val b1 = (b - 1).toByte()
                        val names = arrayOfNulls<Any>(1)
                        decodeName(b.toShort(), b1.toInt(), (b1.toInt() and 0x38).toByte(), names)
                        method = owner.getMethod(names[0] as String, Any::class.java, Any::class.java)
                        cache.put(755709374, method)
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // flowSeed is updated from flowIndex and does not feed back into the decoded text.
                val counter = flowIndex + 113
                flowSeed = counter % 128
            }
            // A positive rotation moves the first rotation chars to the end: for length 5 and
            // rotation 2, abcde becomes cdeab. rotation must not exceed length or arraycopy
            // throws, and zero or negative values leave the order unchanged.
            if (rotation > 0) {
                state.getAnalyses = rotation
                val copy = CharArray(length)
                System.arraycopy(result, 0, copy, 0, length)
                val shift = state.getAnalyses
                System.arraycopy(copy, 0, result, length - shift, shift)
                val shift1 = state.getAnalyses
                System.arraycopy(copy, shift1, result, 0, length - shift1)
            }
            // Reverses the rotated text, so cdeab becomes baedc; as in the first loop, the index
            // advances only through the reflected helper.
            if (reverse) {
                val counter = flowIndex + 83
                flowSeed = counter % 128
                val reversed = if (counter % 2 == 0) {
                    CharArray(length)
                } else {
                    CharArray(length)
                }
                state.setAnalyses = 0
                while (true) {
                    val index = state.setAnalyses
                    if (index >= length) {
                        val counter1 = flowIndex + 105
                        flowSeed = counter1 % 128
                        result = reversed
                        break
                    }
                    reversed[index] = result[length - index - 1]
                    try {
                        val cache = ReflectionCache.methodCache
                        // Shares cache key 755709374 with the first loop, so whichever lookup runs
                        // first fills the entry for both.
                        var method = cache.get(755709374)
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (AndroidCharacter.getMirror('0').code + 40326).toChar(),
                                42 - KeyEvent.normalizeMetaState(0),
                                1157 - MotionEvent.axisFromString(""),
                            ) as Class<*>
                            val b: Byte = 0
                            val b1 = (b - 1).toByte()
                            val names = arrayOfNulls<Any>(1)
                            decodeName(b.toShort(), b1.toInt(), (b1.toInt() and 0x38).toByte(), names)
                            method = owner.getMethod(names[0] as String, Any::class.java, Any::class.java)
                            cache.put(755709374, method)
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            // Holds the reversed copy when reverse is true, otherwise the rotated array.
            out[0] = String(result)
        }

        // Builds a member name from the name table
        private fun decodeName(length: Short, start: Int, base: Byte, out: Array<Any?>) {
            // Produces length * 3 + 1 bytes; length 2 gives 7. The first byte is base + 65, or
            // last minus that when nameTable is null, and each later byte is the previous one
            // minus the table entry at start + 4 plus its index. Every caller passes length 0, so
            // each gets one byte set from base alone.
            val size = length * 3 + 1
            var value = base + 65
            val table = nameTable
            var position = start + 4
            val bytes = ByteArray(size)
            var index = -1
            val last = size - 1
            if (table == null) {
                value = last + -value
            }
            while (true) {
                position++
                index++
                bytes[index] = value.toByte()
                if (index == last) {
                    // Each byte becomes the character with the same unsigned value
                    out[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                // Entries are subtracted from a running Int, and toByte keeps only its low 8 bits
                // when each byte is stored.
                value += -table!![position]
            }
        }
    }
}
