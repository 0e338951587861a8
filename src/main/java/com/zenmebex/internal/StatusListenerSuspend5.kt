// SuspendLambda is internal to the standard library, hence the suppressed visibility checks.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zenmebex.internal

import android.os.Process
import android.os.SystemClock
import android.util.TypedValue
import android.view.ViewConfiguration
import java.lang.reflect.Method
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * A two-argument suspend lambda that emits the map stored in extras into
 * StatusListener.extrasFlow(listener) and completes with Unit. Label 0 performs the emit, and
 * label 1 handles resumption after emit has suspended.
 */
internal class StatusListenerSuspend5(
    private val listener: StatusListener,
    continuation: Continuation<*>?
) : SuspendLambda(2, continuation as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * Coroutine label: 0 before the emit and 1 once the emit has been started. Any other value
     * raises IllegalStateException.
     */
    private var state = 0
    private var extras: Any? = null

    /**
     * Creates a fresh instance through create and runs its body immediately. The result is Unit,
     * COROUTINE_SUSPENDED, or a thrown exception.
     */
    private fun runWith(map: Map<String, OzLivenessSDKExtra>, continuation: Continuation<in Unit>): Any? {
        val step = secondaryCounter + 39
        primaryCounter = step % 128
        val result = (create(map, continuation) as StatusListenerSuspend5).invokeSuspend(Result.success(Unit))
        val nextStep = secondaryCounter + 37
        primaryCounter = nextStep % 128
        return result
    }

    /**
     * The new lambda shares listener and gets value as its extras, so concurrent invocations do
     * not overwrite each other's map.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = StatusListenerSuspend5(listener, completion)
        lambda.extras = value
        val step = secondaryCounter + 103
        primaryCounter = step % 128
        if (step % 2 == 0) {
            return lambda as Continuation<Unit>
        }
        val quotient = 85 / 0
        return lambda as Continuation<Unit>
    }

    /**
     * Casts the untyped Function2 arguments and delegates to runWith, updating the shared counters
     * around the call.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val step = secondaryCounter + 45
        primaryCounter = step % 128
        val result = runWith(p1 as Map<String, OzLivenessSDKExtra>, p2 as Continuation<in Unit>)
        val nextStep = primaryCounter + 49
        secondaryCounter = nextStep % 128
        return result
    }

    /**
     * Starting from primaryCounter 0, step is 37, which is odd, so the label logic runs.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val step = primaryCounter + 37
        secondaryCounter = step % 128
        if (step % 2 != 0) {
            val suspended = COROUTINE_SUSPENDED
            val label = state
            if (label != 0) {
                if (label != 1) {
                    val scale = TypedValue.complexToFloat(0)
                    // complexToFloat(0) is 0.0f, so the sign term is 0 and the key passed to
                    // decryptString is 1.
                    val key = 1 - (if (scale > 0.0f) 1 else if (scale == 0.0f) 0 else -1)
                    val out = arrayOfNulls<Any>(1)
                    decryptString("", key, out)
                    throw IllegalStateException((out[0] as String).intern())
                }
                // Resumption after a suspended emit: a failure from the emitter is rethrown, and
                // otherwise the lambda completes with Unit.
                result.throwOnFailure()
            } else {
                result.throwOnFailure()
                val extras = this.extras as Map<*, *>
                val flow = StatusListener.extrasFlow(listener)
                // The label is set before emitting. If emit suspends, the later resume must land
                // in the label 1 branch rather than emit the map a second time.
                state = 1
                // emit is called through its raw form with this lambda as the continuation. A
                // COROUTINE_SUSPENDED return means the emitter will resume this object later, so
                // the marker is passed up unchanged.
                if ((flow::emit as (Any?, Continuation<Any?>) -> Any?)(extras, this) == suspended) {
                    val nextStep = primaryCounter + 101
                    secondaryCounter = nextStep % 128
                    return suspended
                }
            }
            return Unit
        }
        throw NullPointerException()
    }

    private companion object {
        private var keyBytes: ByteArray? = null
        private var keySeed = 0

        init {
            initStatic()
        }

        private var decodePrimaryCounter = 0
        private var decodeSecondaryCounter = 1
        private var primaryCounter = 0
        private var secondaryCounter = 1
        private var longKey = 2715825513681500975L

        fun initStatic() {
            keyBytes = ByteArray(0)
            keySeed = 248
        }

        // Decodes an obfuscated string with the help of reflectively resolved methods.
        private fun decryptString(encoded: String?, key: Int, out: Array<Any?>) {
            val step = decodeSecondaryCounter + 21
            decodePrimaryCounter = step % 128
            if (step % 2 == 0) {
                val chars: CharArray?
                if (encoded == null) {
                    chars = null
                } else {
                    chars = encoded.toCharArray()
                    val nextStep = decodePrimaryCounter + 3
                    decodeSecondaryCounter = nextStep % 128
                }
                val state = DecodeState()
                // CharShuffler.shuffle takes the masked longKey, the input characters and the key.
                // Its first four characters act as a header for the loop below.
                val buffer = CharShuffler.shuffle(longKey xor 0xc825c68878df8ee8UL.toLong(), chars, key)
                // Decoding starts after the four-character header. For example, a 10-character
                // buffer yields 6 output characters, at positions 4 through 9.
                state.position = 4
                val loopStep = decodeSecondaryCounter + 109
                decodePrimaryCounter = loopStep % 128
                while (true) {
                    // The loop ends only because the second reflective call, given the state,
                    // advances state.position; nothing here increments it.
                    val position = state.position
                    if (position >= buffer.size) {
                        break
                    }
                    val offset = position - 4
                    state.offset = offset
                    // Each character is XORed with the header character at position % 4. Position
                    // 5, for instance, is mixed with header index 1.
                    val mixed = (buffer[position].code xor buffer[position % 4].code).toLong()
                    val offsetValue = offset.toLong()
                    val seed = longKey
                    val cache = ReflectionCache.methodCache
                    val decoded = try {
                        val args = arrayOfNulls<Any>(3)
                        // The mixed value, its offset after the header and longKey are passed as
                        // three longs. The resolved method returns the final Char.
                        args[2] = seed
                        args[1] = offsetValue
                        args[0] = mixed
                        var method = cache[-600959685]
                        if (method == null) {
                            val scrollFriction = ViewConfiguration.getScrollFriction()
                            val typeChar = ((if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) + 40373).toChar()
                            val nameLength = 42 - (Process.myTid() shr 22)
                            val threadTime = SystemClock.currentThreadTimeMillis()
                            val owner = ReflectionCache.loadClass(
                                typeChar,
                                nameLength,
                                1159 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)
                            ) as Class<*>
                            val valueSeed: Byte = 1
                            // valueSeed 1 and offsetSeed -1 make lengthSeed 0, which gives a
                            // one-character name that never reads keyBytes.
                            val offsetSeed = (-valueSeed).toByte()
                            val name = arrayOfNulls<Any>(1)
                            buildString(valueSeed.toInt(), offsetSeed.toShort(), (offsetSeed + 1).toByte().toShort(), name)
                            val longType = Long::class.javaPrimitiveType
                            method = owner.getMethod(name[0] as String, longType, longType, longType)
                            cache[-600959685] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // Unwraps InvocationTargetException so the target's own exception reaches
                        // the caller.
                        throw e.cause ?: e
                    }
                    buffer[position] = decoded
                    try {
                        val args = arrayOfNulls<Any>(2)
                        args[1] = state
                        args[0] = state
                        var method = cache[-1165066525]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                ((ViewConfiguration.getWindowTouchSlop() shr 8) + 59959).toChar(),
                                (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 53,
                                921 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
                            ) as Class<*>
                            val valueSeed: Byte = 0
                            val offsetSeed = (valueSeed - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            buildString(valueSeed.toInt(), offsetSeed.toShort(), (offsetSeed + 1).toByte().toShort(), name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[-1165066525] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                // Only the characters after the header form the result. A buffer shorter than four
                // characters gives a negative count, and the String constructor throws.
                val text = String(buffer, 4, buffer.size - 4)
                val endStep = decodePrimaryCounter + 83
                decodeSecondaryCounter = endStep % 128
                out[0] = text
                return
            }
            throw NullPointerException()
        }

        // Builds a short name from the key bytes; each byte maps to one character.
        private fun buildString(valueSeed: Int, offsetSeed: Short, lengthSeed: Short, out: Array<Any?>) {
            // The first byte is 73 - valueSeed * 5. index is incremented before each read, so the
            // first key byte used is at offsetSeed + 5.
            var index = offsetSeed + 4
            val key = keyBytes
            var value = 73 - valueSeed * 5
            // lengthSeed 0 gives 1 byte and -1 gives 4. A positive lengthSeed makes ByteArray
            // throw NegativeArraySizeException.
            val length = 1 - lengthSeed * 3
            val bytes = ByteArray(length)
            val last = length - 1
            var position: Int
            // With a null keyBytes the first byte becomes index + last instead. Only a one-byte
            // result then avoids the key!! dereference.
            if (key == null) {
                value = index + last
                position = 0
            } else {
                position = 0
            }
            while (true) {
                bytes[position] = value.toByte()
                index++
                if (position == last) {
                    // Bytes map one-to-one to characters under ISO_8859_1, so no decoding step can
                    // change the length.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                position++
                value = key!![index] + value
            }
        }
    }
}
