/*
 * Signs a string payload as a JSON Web Signature with jose4j and returns the compact
 * serialization. Every literal it needs (algorithm header, an extra header name and value, the
 * Base64 private key text and the key factory algorithm) is rebuilt at run time by decodeString
 * from the shared mediaChars table, using parameters derived from Android framework calls. The
 * companion initializer must run first: it fills the tables, sets decodeKey and produces
 * analysesName. decodeString reaches three helper methods through reflection, resolving each once
 * and caching it in ReflectionCache.methodCache under a fixed integer id. init and sign each
 * update a shared counter pair.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.os.Process
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import org.jose4j.jws.JsonWebSignature

/**
 * Holds no instance state; all fields and logic live in the companion object, so callers use the
 * static sign entry point.
 */
class PayloadSigner {
    companion object {
        /**
         * Byte table read by decodeMethodName; a null value makes it take the alternative starting
         * value.
         */
        private var decodeTable: ByteArray? = null
        /**
         * Assigned by initDecodeTables but not read anywhere in this class.
         */
        private var decodeSeed: Int = 0
        /**
         * Passed as the third long argument of the mixing call for every decoded character, so
         * changing it changes every decoded string.
         */
        private var decodeKey: Long = 0L
        /**
         * Source table of packed characters; decodeString reads positions offset + position in it,
         * so offset + length must stay within its 1638 entries.
         */
        private lateinit var mediaChars: CharArray
        /**
         * cursorB is rewritten on each decode step and cursorA picks the branch; cursorA is not
         * assigned in this class, so it keeps its initial value here.
         */
        private var cursorB: Int = 0
        private var cursorA: Int = 1
        /**
         * flagState and flagIndex form a pair: init derives flagIndex from flagState, and sign
         * derives flagState from flagIndex.
         */
        private var flagState: Int = 0
        private var flagIndex: Int = 1
        /**
         * Set once in the initializer from the decoded text and interned; it is a val, so
         * initialization must finish before the companion is usable.
         */
        private val analysesName: String

        /**
         * The order matters: the tables and decodeKey must be loaded before decodeString reads
         * them.
         */
        init {
            initDecodeTables()
            loadMediaChars()
            // For any key repeat delay under 65536 ms the shift yields 0, so the length is 1624.
            val length = 1624 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
            // View.resolveSize(0, 0) returns 0 for an unspecified measure spec, giving offset 11.
            val offset = 11 - View.resolveSize(0, 0)
            // Color.red(0) is 0, so the key character has code 44594.
            val key = (Color.red(0) + 44594).toChar()
            val out = arrayOfNulls<Any>(1)
            decodeString(length, offset, key, out)
            // Reads the single result slot that decodeString fills; the cast assumes decoding
            // finished normally.
            analysesName = (out[0] as String).intern()
            // With flagState at 0 the step is 13, so flagIndex becomes 13; an even step would make
            // the initializer throw NullPointerException instead.
            val step = flagState + 13
            flagIndex = step % 128
            if (step % 2 == 0) {
                throw NullPointerException()
            }
        }

        @JvmStatic
        private fun initDecodeTables() {
            // Sets an empty but non-null table, so decodeMethodName keeps base + 97 as its
            // starting value.
            decodeTable = byteArrayOf()
            decodeSeed = 59
        }

        // Decodes `length` characters of the packed character table, starting at `offset`, into out[0].
        @JvmStatic
        private fun decodeString(length: Int, offset: Int, key: Char, out: Array<Any?>) {
            // The loop index lives in this DecodeState so the reflective helper can advance it.
            val state = DecodeState()
            // Holds one mixed long per output character until the second pass turns them into
            // chars.
            val values = LongArray(length)
            state.index = 0
            // The loop only ends when state.index reaches length, and nothing here changes the
            // index except the third reflective call, which receives the state object.
            while (true) {
                val position = state.index
                if (position >= length) {
                    break
                }
                // The parity of cursorA + 41 chooses between the two branches; the else branch
                // indexes mediaChars at offset + position.
                val step = cursorA + 41
                cursorB = step % 128
                if (step % 2 != 0) {
                    val source = mediaChars[offset / position]
                    val charValue = try {
                        // Looks up the cached helper that maps a character code to a long; on a
                        // cache miss it loads the class, builds the method name and stores the
                        // result under the same id.
                        var method = ReflectionCache.methodCache.get(1227808779)
                        if (method == null) {
                            val type = ReflectionCache.loadClass(
                                TextUtils.getTrimmedLength("").toChar(),
                                (KeyEvent.getMaxKeyCode() shr 16) + 39,
                                1353 - (ViewConfiguration.getPressedStateDuration() shr 16)
                            ) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0, 0, nameOut)
                            // The helper is found by name with a single int parameter, so its
                            // signature must match exactly or getMethod throws
                            // NoSuchMethodException.
                            method = type.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                            ReflectionCache.methodCache.put(1227808779, method)
                        }
                        (method as Method).invoke(null, source.code) as Long
                    } catch (e: Throwable) {
                        // Method.invoke wraps errors thrown by the helper in
                        // InvocationTargetException, so the cause is rethrown to surface the real
                        // failure; other failures are rethrown as they are.
                        throw e.cause ?: e
                    }
                    val index = state.index.toLong()
                    val currentKey = decodeKey
                    // Combines the character value, its position, decodeKey and the key character
                    // into the output value, so the same table text decodes differently for each
                    // key and position.
                    val mixed = try {
                        var method = ReflectionCache.methodCache.get(243075381)
                        if (method == null) {
                            val type = ReflectionCache.loadClass(
                                Color.argb(0, 0, 0, 0).toChar(),
                                Color.rgb(0, 0, 0) + 16777257,
                                434 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
                            ) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0, 2, nameOut)
                            val longType = Long::class.javaPrimitiveType
                            // Looks up a method taking three longs and an int, matching the four
                            // invoke arguments.
                            method = type.getMethod(nameOut[0] as String, longType, longType, longType, Int::class.javaPrimitiveType)
                            ReflectionCache.methodCache.put(243075381, method)
                        }
                        (method as Method).invoke(null, charValue, index, currentKey, key.code) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    values[position] = mixed
                    // Calls the helper that takes the state object twice; caching under id
                    // 1477917524 means the class is loaded only on the first miss.
                    try {
                        var method = ReflectionCache.methodCache.get(1477917524)
                        if (method == null) {
                            val type = ReflectionCache.loadClass(
                                (27263 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                                39 - View.MeasureSpec.getMode(0),
                                2404 - KeyEvent.normalizeMetaState(0)
                            ) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0, 3, nameOut)
                            method = type.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            ReflectionCache.methodCache.put(1477917524, method)
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                } else {
                    // With offset 11 and length 1624 the last read is index 1634, inside the
                    // 1638-entry table.
                    val source = mediaChars[offset + position]
                    val charValue = try {
                        var method = ReflectionCache.methodCache.get(1227808779)
                        if (method == null) {
                            val classKey = KeyEvent.normalizeMetaState(0).toChar()
                            val classLength = 87 - AndroidCharacter.getMirror('0').code
                            val elapsedCpuTime = Process.getElapsedCpuTime()
                            val type = ReflectionCache.loadClass(
                                classKey,
                                classLength,
                                1354 - (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1)
                            ) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0, 0, nameOut)
                            method = type.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                            ReflectionCache.methodCache.put(1227808779, method)
                        }
                        (method as Method).invoke(null, source.code) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val index = state.index.toLong()
                    val currentKey = decodeKey
                    val mixed = try {
                        var method = ReflectionCache.methodCache.get(243075381)
                        if (method == null) {
                            val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                            val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                            val type = ReflectionCache.loadClass(
                                (-1 - (if (packedPositionForChild < 0L) -1 else if (packedPositionForChild == 0L) 0 else 1)).toChar(),
                                42 - (if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1),
                                434 - (Process.myTid() shr 22)
                            ) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0, 2, nameOut)
                            val longType = Long::class.javaPrimitiveType
                            method = type.getMethod(nameOut[0] as String, longType, longType, longType, Int::class.javaPrimitiveType)
                            ReflectionCache.methodCache.put(243075381, method)
                        }
                        (method as Method).invoke(null, charValue, index, currentKey, key.code) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    values[position] = mixed
                    try {
                        var method = ReflectionCache.methodCache.get(1477917524)
                        if (method == null) {
                            val type = ReflectionCache.loadClass(
                                (27264 - KeyEvent.getDeadChar(0, 0)).toChar(),
                                Gravity.getAbsoluteGravity(0, 0) + 39,
                                Color.argb(0, 0, 0, 0) + 2404
                            ) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0, 3, nameOut)
                            method = type.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            ReflectionCache.methodCache.put(1477917524, method)
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            // Second pass: state.index is reset to 0 so the same stepping helper walks the output
            // positions.
            val chars = CharArray(length)
            state.index = 0
            val step = cursorA + 117
            cursorB = step % 128
            while (true) {
                val position = state.index
                if (position >= length) {
                    out[0] = String(chars)
                    return
                }
                // toInt().toChar() keeps the low 16 bits of each mixed long, so only those bits
                // form the character.
                chars[position] = values[position].toInt().toChar()
                try {
                    var method = ReflectionCache.methodCache.get(1477917524)
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (View.MeasureSpec.getMode(0) + 27264).toChar(),
                            39 - ((Process.getThreadPriority(0) + 20) shr 6),
                            TextUtils.indexOf("", "", 0, 0) + 2404
                        ) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeMethodName(0, 0, 3, nameOut)
                        method = type.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        ReflectionCache.methodCache.put(1477917524, method)
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }

        // Builds a method name from the decode table into out[0].
        @JvmStatic
        private fun decodeMethodName(seed: Int, lengthFactor: Byte, base: Byte, out: Array<Any?>) {
            // With seed 0 the position starts at 3.
            var position = 3 - seed * 2
            // A lengthFactor of 0 gives length 1, so the loop stores only the starting byte and
            // returns before it reads the table.
            val length = lengthFactor * 4 + 1
            val table = decodeTable
            var current = base + 97
            val bytes = ByteArray(length)
            // Only a null table switches the starting value to position minus current.
            if (table == null) {
                current = position + -current
            }
            var written = 0
            while (true) {
                val next = written + 1
                bytes[written] = current.toByte()
                position++
                if (next == length) {
                    // Bytes map one to one onto characters under ISO-8859-1.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                // Each further byte is the previous value minus the next table byte.
                current += -table!![position]
                written = next
            }
        }

        @JvmStatic
        internal fun loadMediaChars() {
            // Matches the table size checked by the largest offset used in sign: 1635 plus 3
            // characters ends at 1638.
            val size = 1638
            val c = CharArray(size)
            ByteBuffer.wrap("".toByteArray(charset("ISO-8859-1"))).asCharBuffer().get(c, 0, size)
            mediaChars = c
            decodeKey = 421277219650586304L
        }

        // Signs the payload as a JWS with the embedded private key and returns its compact serialization.
        @JvmStatic
        fun sign(payload: String): String {
            // jose4j builds the protected header from the values set below and signs when the
            // compact serialization is requested.
            val signature = JsonWebSignature()
            signature.payload = payload
            // getPackedPositionGroup(0L) returns 0, so the algorithm name is 5 characters long.
            val algorithmLength = ExpandableListView.getPackedPositionGroup(0L) + 5
            val algorithmOffset = ViewConfiguration.getEdgeSlop() shr 16
            val algorithmKey = (26237 - TextUtils.indexOf("", "", 0, 0)).toChar()
            val algorithmOut = arrayOfNulls<Any>(1)
            decodeString(algorithmLength, algorithmOffset, algorithmKey, algorithmOut)
            signature.algorithmHeaderValue = (algorithmOut[0] as String).intern()
            // Small framework values shift to 0, giving a 3-character header name read from offset
            // 5.
            val headerNameLength = 3 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
            val headerNameOffset = 5 - (ViewConfiguration.getFadingEdgeLength() shr 16)
            val convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            // convertQuartSecToDecDegrees(0) returns 0.0, so the key character is code 0.
            val headerNameKey = (if (convertQuartSecToDecDegrees > 0.0) 1 else if (convertQuartSecToDecDegrees == 0.0) 0 else -1).toChar()
            val headerNameOut = arrayOfNulls<Any>(1)
            decodeString(headerNameLength, headerNameOffset, headerNameKey, headerNameOut)
            val headerName = (headerNameOut[0] as String).intern()
            val headerValueLength = 3 - Gravity.getAbsoluteGravity(0, 0)
            val headerValueOffset = KeyEvent.normalizeMetaState(0) + 8
            val headerValueKey = (55942 - KeyEvent.getDeadChar(0, 0)).toChar()
            val headerValueOut = arrayOfNulls<Any>(1)
            decodeString(headerValueLength, headerValueOffset, headerValueKey, headerValueOut)
            // Adds one extra protected header whose name and value are decoded from offsets 5 and
            // 8.
            signature.setHeader(headerName, (headerValueOut[0] as String).intern())
            val keyTextLength = 1624 - TextUtils.indexOf("", "", 0, 0)
            val scrollFriction = ViewConfiguration.getScrollFriction()
            // Scroll friction is positive on the platform, so the offset is 11, the same offset
            // the initializer uses.
            val keyTextOffset = 12 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)
            val keyTextKey = (44594 - (ViewConfiguration.getTapTimeout() shr 16)).toChar()
            val keyTextOut = arrayOfNulls<Any>(1)
            decodeString(keyTextLength, keyTextOffset, keyTextKey, keyTextOut)
            // Flag 0 selects Base64.DEFAULT; malformed text makes decode throw
            // IllegalArgumentException.
            val keyBytes = Base64.decode((keyTextOut[0] as String).intern(), 0)
            // The decoded bytes must be a PKCS#8 private key, or generatePrivate throws
            // InvalidKeySpecException.
            val spec = PKCS8EncodedKeySpec(keyBytes)
            val keyAlgorithmLength = 3 - (ViewConfiguration.getPressedStateDuration() shr 16)
            // With a scroll bar size under 256 the shift is 0, so the offset is 1635 and the three
            // characters end exactly at the table end.
            val keyAlgorithmOffset = (ViewConfiguration.getScrollBarSize() shr 8) + 1635
            val keyAlgorithmKey = TextUtils.indexOf("", "", 0).toChar()
            val keyAlgorithmOut = arrayOfNulls<Any>(1)
            decodeString(keyAlgorithmLength, keyAlgorithmOffset, keyAlgorithmKey, keyAlgorithmOut)
            // The decoded name selects the KeyFactory algorithm; an unknown name throws
            // NoSuchAlgorithmException.
            signature.key = KeyFactory.getInstance((keyAlgorithmOut[0] as String).intern()).generatePrivate(spec)
            // Signing happens here, producing header.payload.signature in Base64URL form.
            val compactSerialization: String = signature.compactSerialization
            // Updates the shared counter from flagIndex; an odd step makes sign throw
            // NullPointerException instead of returning.
            val step = flagIndex + 115
            flagState = step % 128
            if (step % 2 != 0) {
                throw NullPointerException()
            }
            return compactSerialization
        }
    }
}
