// SuspendLambda is internal to the standard library, hence the suppressed visibility checks.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zenmebex.internal

import android.graphics.Bitmap
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.lang.reflect.Method
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.Flow
import org.tensorflow.lite.support.image.TensorImage

/**
 * A two-argument suspend lambda holding a StatusListener and a TensorImage. On its first run it
 * turns the image into a Bitmap and returns the flow from StatusListener.analyzeFrame for the map
 * stored in extras. The flow itself is the lambda's result, and the body never returns a
 * suspension marker.
 */
internal class StatusListenerSuspend4(
    private val listener: StatusListener,
    private val image: TensorImage,
    continuation: Continuation<*>?
) : SuspendLambda(2, continuation as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * Label read by invokeSuspend. Only 0 leads to frame analysis, and nothing in this class sets
     * it to another value.
     */
    private var state = 0
    /**
     * Holds the value handed to create. invokeSuspend later casts it to Map<String,
     * OzLivenessSDKExtra>, so a value of any other type fails there rather than here.
     */
    private var extras: Any? = null

    /**
     * Builds a fresh instance through create and runs its body at once with a successful Unit
     * result. The caller therefore gets the flow, or the exception, directly.
     */
    private fun runWith(
        map: Map<String, OzLivenessSDKExtra>,
        continuation: Continuation<in Flow<ViewState>>
    ): Any? {
        // primaryCounter and secondaryCounter are companion fields shared by every instance and
        // every call. Each update is reduced modulo 128, so both stay in 0..127.
        val step = primaryCounter + 65
        secondaryCounter = step % 128
        val result = (create(map, continuation) as StatusListenerSuspend4).invokeSuspend(Result.success(Unit))
        val nextStep = primaryCounter + 55
        secondaryCounter = nextStep % 128
        if (nextStep % 2 == 0) {
            val quotient = 12 / 0
            return result
        }
        return result
    }

    /**
     * Copies listener and image into a new lambda bound to the given completion and stores value
     * in that copy's extras. The receiver is left untouched, so each invocation works on its own
     * extras.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = StatusListenerSuspend4(listener, image, completion)
        lambda.extras = value
        val step = primaryCounter + 87
        secondaryCounter = step % 128
        return lambda as Continuation<Unit>
    }

    /**
     * Entry point used when the lambda is called as a Function2. Starting from the initial
     * counters 0 and 1, step is 3, which is odd. runWith returns the flow and leaves
     * secondaryCounter at 109. nextStep is then 146, which is even, so the flow is returned and
     * primaryCounter becomes 18.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val step = primaryCounter + 3
        secondaryCounter = step % 128
        val map = p1 as Map<String, OzLivenessSDKExtra>
        val continuation = p2 as Continuation<in Flow<ViewState>>
        if (step % 2 != 0) {
            val result = runWith(map, continuation)
            val nextStep = secondaryCounter + 37
            primaryCounter = nextStep % 128
            if (nextStep % 2 == 0) {
                return result
            }
            throw NullPointerException()
        }
        runWith(map, continuation)
        throw NullPointerException()
    }

    /**
     * Starting from primaryCounter 0, step is 17, which is odd, so the label check runs.
     * throwOnFailure rethrows any failure carried by the resume result before extras is used.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val step = primaryCounter + 17
        secondaryCounter = step % 128
        if (step % 2 != 0) {
            if (state == 0) {
                result.throwOnFailure()
                val extras = this.extras as Map<String, OzLivenessSDKExtra>
                val bitmap: Bitmap = image.getBitmap()
                // The Bitmap comes from the TensorImage held since construction. Every copy made
                // by create analyses the same image with its own extras map.
                val flow = StatusListener.analyzeFrame(listener, extras, bitmap)
                val nextStep = secondaryCounter + 37
                primaryCounter = nextStep % 128
                return flow
            }
            // The sign of the packed child position is mapped to -1, 0 or 1 and added to 54438. A
            // child position sets the top bit, so the value is negative and the key is 54437.
            val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
            val key = (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1) + 54438
            val out = arrayOfNulls<Any>(1)
            // The exception message is produced by decryptString into out[0] and interned before
            // it is thrown.
            decryptString("", key, out)
            throw IllegalStateException((out[0] as String).intern())
        }
        throw NullPointerException()
    }

    private companion object {
        /**
         * keyBytes and keySeed get their defaults first; the init block below then overwrites them
         * through initStatic. Moving the init block above these declarations would let the null
         * and 0 initialisers overwrite what initStatic sets.
         */
        private var keyBytes: ByteArray? = null
        private var keySeed = 0

        init {
            initStatic()
        }

        private var decodePrimaryCounter = 0
        private var decodeSecondaryCounter = 1
        private var primaryCounter = 0
        private var secondaryCounter = 1
        /**
         * Mixed with a fixed constant in decryptString to produce the mask applied to every
         * transformed character.
         */
        private var longKey = 5919846057390792771L

        fun initStatic() {
            keyBytes = ByteArray(0)
            keySeed = 231
        }

        // Decodes an obfuscated string with the help of reflectively resolved methods.
        private fun decryptString(encoded: String?, key: Int, out: Array<Any?>) {
            // The characters go through two passes that share one DecodeState. The first pass
            // turns each character into a Long through a reflectively resolved method and masks
            // it. The second pass narrows each Long back to a Char.
            val chars: CharArray?
            if (encoded != null) {
                val step = decodePrimaryCounter + 67
                decodeSecondaryCounter = step % 128
                if (step % 2 == 0) {
                    encoded.toCharArray()
                    throw NullPointerException()
                }
                chars = encoded.toCharArray()
            } else {
                chars = null
            }
            val state = DecodeState()
            state.key = key
            // A null encoded string reaches this non-null assertion and fails with
            // NullPointerException.
            val length = chars!!.size
            val values = LongArray(length)
            state.index = 0
            // Nothing in this method increments state.index. The loop ends only because the second
            // reflective call, which receives the state, moves it forward.
            while (state.index < chars.size) {
                val index = state.index
                val ch = chars[index]
                val cache = ReflectionCache.methodCache
                val transformed = try {
                    val args = arrayOfNulls<Any>(3)
                    args[2] = state
                    args[1] = state
                    args[0] = ch.code
                    // Each Method is resolved once and cached in ReflectionCache.methodCache under
                    // a fixed integer key. Later calls skip the class loading and name building
                    // entirely.
                    var method = cache[-386325545]
                    if (method == null) {
                        val typeChar = (ViewConfiguration.getDoubleTapTimeout() shr 16).toChar()
                        val nameLength = 89 - AndroidCharacter.getMirror('0').code
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        val owner = ReflectionCache.loadClass(
                            typeChar,
                            nameLength,
                            2527 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)
                        ) as Class<*>
                        // keySeed is 231, so valueSeed is 1 and lengthSeed is 0. buildString then
                        // produces a one-character name and returns before it reads keyBytes.
                        val valueSeed = (keySeed and 1).toByte()
                        val lengthSeed = (valueSeed - 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        buildString(valueSeed, lengthSeed, lengthSeed.toInt(), name)
                        method = owner.getMethod(
                            name[0] as String,
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        cache[-386325545] = method
                    }
                    (method as Method).invoke(null, *args) as Long
                } catch (e: Throwable) {
                    // Method.invoke wraps exceptions thrown by the target in
                    // InvocationTargetException. Rethrowing the cause lets callers see the
                    // original exception.
                    throw e.cause ?: e
                }
                // The transformed value is masked with longKey XOR the constant. The mask is the
                // same for every position, so only the reflective transform varies per character.
                values[index] = transformed xor (longKey xor 0x377f92c533f0b6ccL)
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    var method = cache[95116605]
                    if (method == null) {
                        val typeChar = View.combineMeasuredStates(0, 0).toChar()
                        val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                        val actionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        val owner = ReflectionCache.loadClass(
                            typeChar,
                            (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1) + 44,
                            683 - (if (actionKeyTimeout < 0L) -1 else if (actionKeyTimeout == 0L) 0 else 1)
                        ) as Class<*>
                        // A zero seed gives a length of 1 - 0 * 4 = 1, so the resolved name is one
                        // character long.
                        val valueSeed: Byte = 0
                        val lengthSeed: Byte = valueSeed
                        val name = arrayOfNulls<Any>(1)
                        buildString(valueSeed, lengthSeed, lengthSeed.toInt(), name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[95116605] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Second pass: each masked Long is truncated to Int and then to Char, keeping only its
            // low 16 bits.
            val decoded = CharArray(length)
            state.index = 0
            while (state.index < chars.size) {
                val index = state.index
                decoded[index] = values[index].toInt().toChar()
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    // This reuses cache key 95116605 from the first pass. Once that pass has
                    // filled the entry, the loadClass arguments below are never evaluated.
                    val cache = ReflectionCache.methodCache
                    var method = cache[95116605]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                            43 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                            682 - (Process.myTid() shr 22)
                        ) as Class<*>
                        val valueSeed: Byte = 0
                        val lengthSeed: Byte = valueSeed
                        val name = arrayOfNulls<Any>(1)
                        buildString(valueSeed, lengthSeed, lengthSeed.toInt(), name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[95116605] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val step = decodePrimaryCounter + 47
                decodeSecondaryCounter = step % 128
            }
            // The decoded characters are returned through out[0], because the method itself
            // returns Unit.
            out[0] = String(decoded)
        }

        // Builds a short name from the key bytes; each byte maps to one character.
        private fun buildString(valueSeed: Byte, lengthSeed: Byte, offsetSeed: Int, out: Array<Any?>) {
            // The first byte is valueSeed * 3 + 98. Each later byte is the previous value minus
            // keyBytes[index], with index starting at offsetSeed * 4 + 4.
            var index = offsetSeed * 4 + 4
            var value = valueSeed * 3 + 98
            val key = keyBytes
            // lengthSeed 0 gives 1 byte and -1 gives 5. Any positive lengthSeed gives a negative
            // size, and ByteArray throws NegativeArraySizeException.
            val length = 1 - lengthSeed * 4
            val bytes = ByteArray(length)
            var position: Int
            // When keyBytes is null, only a one-byte result avoids the key!! dereference in the
            // loop.
            if (key == null) {
                value = -value + length
                position = 0
                index++
            } else {
                position = 0
            }
            while (true) {
                val next = position + 1
                bytes[position] = value.toByte()
                if (next == length) {
                    // ISO_8859_1 maps each byte to exactly one character, so the string length
                    // equals length.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                value = -key!![index] + value
                position = next
                index++
            }
        }
    }
}
