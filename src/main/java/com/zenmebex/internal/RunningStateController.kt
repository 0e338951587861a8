/*
 * A camera controller that holds a running flag, with companion code that turns table data into
 * strings. decryptChars builds length characters in two passes. The first reads each char from
 * charTable, turns it into a long through two reflected helpers and advances a shared cursor
 * through a third. The second narrows the longs into chars and stores the string in out[0]. The
 * helpers are found through ReflectionCache.loadClass, named by decodeString and cached in
 * ReflectionCache.methodCache under fixed keys, while readRunning hands an instance's
 * AtomicBoolean to reflective callers.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.hardware.camera2.CameraManager
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike RecordRequestController, it takes no settings: the base always receives a new default
 * LivenessSettings.
 */
open class RunningStateController(
    analyses: OzAttemptsSettings.View,
    scope: CoroutineScope,
    release: CaptureCallback,
) : BaseCameraController(analyses, scope, LivenessSettings(), release) {

    /**
     * Starts unset; nothing in this file assigns it.
     */
    private var cameraManager: CameraManager? = null
    /**
     * A copy of the constructor's scope, which the base class also receives.
     */
    private var scope: CoroutineScope = scope
    /**
     * Handed out as the AtomicBoolean object itself by readRunning, so callers see later changes
     * to the flag.
     */
    private val running: AtomicBoolean = AtomicBoolean(false)

    /**
     * Every field here is static, so all controllers and threads share the tables, the seed and
     * the counters.
     */
    companion object {
        /**
         * Read only by decodeString, and only when it builds a string longer than one byte.
         */
        private val byteTable: ByteArray? = null
        /**
         * Read by decryptChars as its source characters. It is dereferenced with !!, so it must be
         * set before any decode runs.
         */
        private var charTable: CharArray? = null
        /**
         * Passed unchanged to every per-character transform, together with the position and the
         * key.
         */
        private var seed: Long = 0L
        /**
         * callIndex and callCounter feed each other. Each step adds a constant and reduces mod
         * 128, so both stay in 0..127. For example, callCounter 100 + 31 = 131 gives callIndex 3.
         */
        private var callIndex: Int = 0
        // Rewritten on every pass of decryptChars; because it is static, its value carries over
        // from one call to the next.
        private var callCounter: Int = 0
        // Receives (index + 87) % 128 on each readRunning call.
        private var percentage: Int = 0
        // Starts at 0, and readRunning reads it as the base of its step.
        private var index: Int = 0

        // Gives the same object as calling the constructor directly, with the default
        // LivenessSettings.
        fun create(
            analyses: OzAttemptsSettings.View,
            scope: CoroutineScope,
            release: CaptureCallback
        ): RunningStateController {
            // Forwards all three arguments unchanged to the constructor.
            return RunningStateController(analyses, scope, release)
        }

        // Decodes [length] characters from the char table through helper methods that are
        // resolved by reflection and cached by key.
        @JvmStatic
        private fun decryptChars(length: Int, key: Char, offset: Int, out: Array<Any?>) {
            // Shared by both loops. cursor.value is reset to 0 here and before the second pass,
            // and nothing else in this method changes it. Each loop ends only because the
            // reflected advance call moves it forward.
            val cursor = IntHolder()
            // Holds one transformed value per output character. The second pass narrows these
            // values into chars.
            val longChars = LongArray(length)
            // Both passes index by cursor.value, so position and charPosition always name the slot
            // being filled.
            cursor.value = 0
            while (true) {
                val position = cursor.value
                // While position is below length the test yields 67 and control takes the else
                // branch, which decodes one character; once the cursor reaches length it yields 64
                // and the narrowing pass below runs instead. With length 0 no reflected helper is
                // ever called.
                if ((if (position < length) 67 else 64) != 67) {
                    val chars = CharArray(length)
                    // The narrowing pass reuses the same cursor, so it must start again from slot
                    // 0.
                    cursor.value = 0
                    while (true) {
                        val charPosition = cursor.value
                        // Yields 31 only when charPosition has reached length, which ends the
                        // method with the finished string.
                        if ((if (charPosition < length) 61 else 31) == 31) {
                            // chars is filled in order from 0 to length - 1, so every slot is set
                            // by the time this runs.
                            val result = String(chars)
                            // callIndex feeds callCounter here: for example, callIndex 125 gives
                            // next 132 and callCounter 4.
                            val next = callIndex + 7
                            callCounter = next % 128
                            if (next % 2 == 0) {
                                try {
                                    val unused = 41 / 0
                                    out[0] = result
                                    return
                                } catch (e: Throwable) {
                                    throw e
                                }
                            }
                            // The result goes back through out[0], so callers must pass an array
                            // with at least one slot.
                            out[0] = result
                            return
                        }
                        val next = callCounter + 31
                        callIndex = next % 128
                        val parity = next % 2
                        // toInt().toChar() keeps only the low 16 bits of each transformed value.
                        chars[charPosition] = longChars[charPosition].toInt().toChar()
                        try {
                            // Both slots hold the same cursor object, matching the helper's
                            // (Object, Object) signature.
                            val args = arrayOfNulls<Any>(2)
                            args[1] = cursor
                            args[0] = cursor
                            // Methods are looked up once and stored under a fixed integer key.
                            // Later calls skip class loading and name decoding.
                            val methodCache: MutableMap<Any?, Any?> = ReflectionCache.methodCache
                            // Key 1477917524 is shared by all three advance sites, so whichever
                            // runs first fills the entry, and the others reuse its Method even
                            // though their lookup arguments differ.
                            var method = methodCache[1477917524]
                            if (method == null) {
                                val classChar = (27264 - Color.alpha(0)).toChar()
                                val classLength = KeyEvent.getDeadChar(0, 0) + 39
                                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                                // ReflectionCache.loadClass throws TypeNotPresentException for
                                // every entry, so a cache miss ends here; the catch below rethrows
                                // it unchanged because that exception has no cause.
                                val cls = ReflectionCache.loadClass(classChar, classLength,
                                        (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1) + 2403) as Class<*>
                                val keyByte: Byte = 0
                                val baseByte: Byte = keyByte
                                val names = arrayOfNulls<Any>(1)
                                // lengthKey 0 gives a one-character name, so decodeString writes
                                // its single byte and returns without reading byteTable.
                                decodeString(keyByte.toInt(), baseByte, (baseByte.toInt() or 0x16).toByte(), names)
                                // Resolves a public static method that takes two Object
                                // parameters; invoke is called with a null receiver, so an
                                // instance method would fail.
                                method = cls.getMethod(names[0] as String, Any::class.java, Any::class.java)
                                methodCache[1477917524] = method
                            }
                            (method as Method).invoke(null, *args)
                        } catch (e: Throwable) {
                            // Unwrapping the cause means callers see the exception the reflected
                            // method threw, not InvocationTargetException.
                            throw e.cause ?: e
                        }
                    }
                } else {
                    // For example, callIndex 127 gives next 128, callCounter 0 and an even result,
                    // so the first branch runs.
                    val next = callIndex + 1
                    callCounter = next % 128
                    // The parity of the running counter decides how offset and position combine to
                    // index the char table.
                    if (next % 2 == 0) {
                        val chr = charTable!![offset / position]
                        // Declared outside the try so that the transform and advance lookups after
                        // it reuse the same map reference.
                        val methodCache: MutableMap<Any?, Any?>
                        // Assigned only inside the try; if the try throws, the catch rethrows, so
                        // the value is always set before it is used.
                        val charValue: Long
                        try {
                            // The char's code is boxed as an Int to fit the helper's single int
                            // parameter.
                            val args = arrayOf<Any?>(chr.code)
                            methodCache = ReflectionCache.methodCache
                            // Key 1227808779 is shared with the other branch's char-value lookup;
                            // both resolve a method with one int parameter.
                            var method = methodCache[1227808779]
                            if (method == null) {
                                val classChar = (ExpandableListView.getPackedPositionChild(0L) + 1).toChar()
                                val classLength = (ViewConfiguration.getLongPressTimeout() shr 16) + 39
                                val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                                // As with the advance lookup, any miss here ends in loadClass's
                                // TypeNotPresentException.
                                val cls = ReflectionCache.loadClass(classChar, classLength,
                                        1353 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)) as Class<*>
                                val keyByte: Byte = 0
                                val baseByte: Byte = keyByte
                                val names = arrayOfNulls<Any>(1)
                                // valueKey 0x19 differs from the 0x16 and 0x17 of the other
                                // lookups, and it is the only input that sets the three decoded
                                // names apart.
                                decodeString(keyByte.toInt(), baseByte, (baseByte.toInt() or 0x19).toByte(), names)
                                // Int::class.javaPrimitiveType is the primitive int class, so a
                                // method declared with an Integer parameter would not match.
                                method = cls.getMethod(names[0] as String, Int::class.javaPrimitiveType)
                                methodCache[1227808779] = method
                            }
                            // The reflected method must return a boxed Long; any other result
                            // fails this cast.
                            charValue = (method as Method).invoke(null, *args) as Long
                        } catch (e: Throwable) {
                            // Unwraps InvocationTargetException to the helper's own exception;
                            // exceptions raised here directly, such as a failed cast or a missing
                            // method, have no cause and are rethrown as they are.
                            throw e.cause ?: e
                        }
                        // Matches position, because the cursor has not moved since the top of this
                        // iteration.
                        val currentPosition = cursor.value.toLong()
                        val currentSeed = seed
                        val decoded: Long
                        try {
                            // The arguments are the char value, the position, the seed and the key
                            // code, in the order of the long, long, long, int signature resolved
                            // below.
                            val args = arrayOfNulls<Any>(4)
                            // The slots are filled from last to first, but each value lands in its
                            // own slot, so the order does not matter.
                            args[3] = key.code
                            args[2] = currentSeed
                            args[1] = currentPosition
                            args[0] = charValue
                            // Key 243075381 is shared with the other branch's transform lookup.
                            var method = methodCache[243075381]
                            if (method == null) {
                                val cls = ReflectionCache.loadClass(KeyEvent.keyCodeFromString("").toChar(),
                                        41 - (ViewConfiguration.getScrollBarSize() shr 8),
                                        (KeyEvent.getMaxKeyCode() shr 16) + 434) as Class<*>
                                val keyByte: Byte = 0
                                val baseByte: Byte = keyByte
                                val names = arrayOfNulls<Any>(1)
                                decodeString(keyByte.toInt(), baseByte, (baseByte.toInt() or 0x17).toByte(), names)
                                val name = names[0] as String
                                // Three primitive longs, then a primitive int; a method with boxed
                                // Long or Integer parameters would not match this lookup.
                                val types = arrayOfNulls<Class<*>>(4)
                                val longType = Long::class.javaPrimitiveType
                                types[0] = longType
                                types[1] = longType
                                types[2] = longType
                                types[3] = Int::class.javaPrimitiveType
                                // getMethod finds only public methods, including inherited ones,
                                // so the helper must be public.
                                method = cls.getMethod(name, *types)
                                methodCache[243075381] = method
                            }
                            decoded = (method as Method).invoke(null, *args) as Long
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        // Stored at the index read before the advance call below, so each slot
                        // receives exactly one value.
                        longChars[position] = decoded
                        // Advancing the cursor must come after the store above, or the next value
                        // would overwrite the wrong slot.
                        try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = cursor
                            args[0] = cursor
                            var method = methodCache[1477917524]
                            if (method == null) {
                                val cls = ReflectionCache.loadClass((27264 - Color.red(0)).toChar(),
                                        38 - android.os.Process.getGidForName(""),
                                        2404 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)) as Class<*>
                                val keyByte: Byte = 0
                                val baseByte: Byte = keyByte
                                val names = arrayOfNulls<Any>(1)
                                decodeString(keyByte.toInt(), baseByte, (baseByte.toInt() or 0x16).toByte(), names)
                                method = cls.getMethod(names[0] as String, Any::class.java, Any::class.java)
                                methodCache[1477917524] = method
                            }
                            (method as Method).invoke(null, *args)
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    } else {
                        // Indexes by offset + position, so a run of length characters reads
                        // charTable from offset to offset + length - 1.
                        val chr = charTable!![offset + position]
                        // This branch repeats the even branch's three lookups with the same cache
                        // keys and differs only in how charTable is indexed.
                        val methodCache: MutableMap<Any?, Any?>
                        val charValue: Long
                        try {
                            val args = arrayOf<Any?>(chr.code)
                            methodCache = ReflectionCache.methodCache
                            var method = methodCache[1227808779]
                            if (method == null) {
                                val cls = ReflectionCache.loadClass(View.getDefaultSize(0, 0).toChar(),
                                        (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 39,
                                        1353 - (android.os.Process.myTid() shr 22)) as Class<*>
                                val keyByte: Byte = 0
                                val baseByte: Byte = keyByte
                                val names = arrayOfNulls<Any>(1)
                                decodeString(keyByte.toInt(), baseByte, (baseByte.toInt() or 0x19).toByte(), names)
                                method = cls.getMethod(names[0] as String, Int::class.javaPrimitiveType)
                                methodCache[1227808779] = method
                            }
                            charValue = (method as Method).invoke(null, *args) as Long
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        val currentPosition = cursor.value.toLong()
                        val currentSeed = seed
                        val decoded: Long
                        try {
                            val args = arrayOfNulls<Any>(4)
                            args[3] = key.code
                            args[2] = currentSeed
                            args[1] = currentPosition
                            args[0] = charValue
                            var method = methodCache[243075381]
                            if (method == null) {
                                val scrollFriction = ViewConfiguration.getScrollFriction()
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                // The arguments computed for this lookup matter only on a cache
                                // miss; once key 243075381 is filled, they are never evaluated
                                // again.
                                val cls = ReflectionCache.loadClass(((if (scrollFriction > 0.0f) 1
                                        else if (scrollFriction == 0.0f) 0 else -1) - 1).toChar(),
                                        (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) + 40,
                                        433 - TextUtils.lastIndexOf("", '0')) as Class<*>
                                val keyByte: Byte = 0
                                val baseByte: Byte = keyByte
                                val names = arrayOfNulls<Any>(1)
                                decodeString(keyByte.toInt(), baseByte, (baseByte.toInt() or 0x17).toByte(), names)
                                val name = names[0] as String
                                val types = arrayOfNulls<Class<*>>(4)
                                val longType = Long::class.javaPrimitiveType
                                types[0] = longType
                                types[1] = longType
                                types[2] = longType
                                types[3] = Int::class.javaPrimitiveType
                                method = cls.getMethod(name, *types)
                                methodCache[243075381] = method
                            }
                            decoded = (method as Method).invoke(null, *args) as Long
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        // Same ordering as the other branch: store at the pre-advance position,
                        // then advance.
                        longChars[position] = decoded
                        try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = cursor
                            args[0] = cursor
                            var method = methodCache[1477917524]
                            if (method == null) {
                                val cls = ReflectionCache.loadClass(((ViewConfiguration.getEdgeSlop()
                                        shr 16) + 27264).toChar(), 39 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                                        KeyEvent.normalizeMetaState(0) + 2404) as Class<*>
                                val keyByte: Byte = 0
                                val baseByte: Byte = keyByte
                                val names = arrayOfNulls<Any>(1)
                                decodeString(keyByte.toInt(), baseByte, (baseByte.toInt() or 0x16).toByte(), names)
                                method = cls.getMethod(names[0] as String, Any::class.java, Any::class.java)
                                methodCache[1477917524] = method
                            }
                            (method as Method).invoke(null, *args)
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                }
            }
        }

        // Builds a string from the byte table, one char per byte.
        @JvmStatic
        private fun decodeString(offsetKey: Int, lengthKey: Byte, valueKey: Byte, out: Array<Any?>) {
            // Each output byte is the previous one plus the next table byte. The first byte is 122
            // - valueKey, shifted once more when the table is null.
            var lastResult = 122 - valueKey
            // Output length is 1 - lengthKey * 4. For example, lengthKey = -1 yields 5 bytes.
            val secondInLast = 1 - lengthKey * 4
            // The table read starts at 4 - offsetKey * 3: offsetKey 0 starts at 4, and offsetKey 1
            // starts at 1.
            var thirdInLast = 4 - offsetKey * 3
            val result = byteTable
            // lengthKey 1 gives a size of -3, so ByteArray throws NegativeArraySizeException; only
            // a lengthKey of 0 or below yields a usable array.
            val result2 = ByteArray(secondInLast)
            var resultIndex = -1
            // For a one-byte result this is 0, so the loop ends on its first pass.
            val resultOffset = secondInLast - 1
            // With no table, the start value absorbs the current table index and the index moves
            // one step ahead.
            if (result == null) {
                lastResult += thirdInLast++
            }
            while (true) {
                // resultIndex starts at -1 so that the first increment writes slot 0.
                resultIndex++
                result2[resultIndex] = lastResult.toByte()
                // Returns right after writing the last byte, so the table is read only length - 1
                // times, starting at index 4 - offsetKey * 3.
                if (resultIndex == resultOffset) {
                    // This String constructor uses 0 as the high byte of every char, so each char
                    // is the byte's unsigned value 0..255.
                    out[0] = java.lang.String(result2, 0).toString()
                    return
                }
                // The bytes add up in Int arithmetic, and toByte keeps only the low 8 bits when
                // each one is written, so sums past 127 wrap.
                val step = result!![thirdInLast]
                thirdInLast++
                lastResult += step
            }
        }

        // Reflection entry point: returns the running flag of the instance passed in args[0].
        @JvmStatic
        private fun readRunning(args: Array<Any?>): Any? {
            // Throws ClassCastException if args[0] is anything other than this class.
            val instance = args[0] as RunningStateController
            // Updates percentage but not index, so index keeps its value across calls and next is
            // the same every time.
            val next = index + 87
            percentage = next % 128
            // With index still 0, next is 87: percentage becomes 87, and since 87 is odd, flag
            // becomes 1, so the block below is skipped and the flag object is returned.
            val flag = if (next % 2 != 0) 1 else 0
            val running = instance.running
            if (flag == 0) {
                try {
                    val unused = 12 / 0
                } catch (e: Throwable) {
                    throw e
                }
            }
            // The AtomicBoolean itself is returned, typed as Any?, so callers must cast it back.
            return running
        }
    }
}
