// SuspendLambda is internal to the standard library, hence the suppressed visibility checks.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zenmebex.internal

import android.graphics.PointF
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.widget.ExpandableListView
import com.zenmebex.liveness.sdk.core.ResultCallback
import java.lang.reflect.Method
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda of arity two that, when run, passes the stored value to the callback's onSuccess.
 * The companion counters cursorA to cursorD are static, so every instance and every call shares
 * them.
 */
internal class SetAnalysesLambda(
    private val callback: ResultCallback<Any?>?,
    private val value: Any?,
    completion: Continuation<*>?
) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * Nothing in the shown code sets this, and any nonzero value makes invokeSuspend throw instead
     * of calling back.
     */
    private var label: Int = 0

    companion object {
        /**
         * decodeBytes reads from this array only when it builds more than one byte. When it is
         * null, decodeBytes shifts its starting value before the loop.
         */
        private var keyBytes: ByteArray? = ByteArray(0)
        private const val keySeed: Int = 150
        /**
         * cursorA to cursorD are stepped modulo 128 throughout. Only the parity of cursorC in
         * invoke and of cursorD in invokeSuspend decides control flow.
         */
        private var cursorA: Int = 0
        private var cursorB: Int = 1
        private var cursorC: Int = 1
        private var cursorD: Int = 0
        /**
         * decryptString's letter table. Each entry is mapped through a reflected method into a
         * local copy, so this field itself is never replaced.
         */
        private var charTable: CharArray? = CharArray(0)
        /**
         * Passed through the same reflected method as the table entries, and the result is used as
         * the grid width.
         */
        private var pivot: Char = '\uf5c0'

        @JvmStatic
        private fun decodeBytes(offsetHint: Short, startHint: Short, xorByte: Short, segments: Array<Any?>) {
            // Every call site here passes startHint 0, so the length is 1. The loop then returns
            // after writing one byte and never reads keyBytes.
            val plainLen = startHint * 3 + 1
            var slot = 4 - offsetHint * 3
            var cursor = 103 - xorByte
            val payload = keyBytes
            val buffer = ByteArray(plainLen)
            val last = plainLen - 1
            var idx = 0
            if (payload == null) {
                // A missing payload turns the start value into slot minus cursor and moves slot
                // one ahead.
                cursor = slot + -cursor
                slot++
            }
            while (true) {
                buffer[idx] = cursor.toByte()
                if (idx == last) {
                    // The String(byte[], hibyte) constructor with hibyte 0 builds each char from
                    // the byte's low eight bits, so a negative byte becomes a char from 128 to
                    // 255.
                    segments[0] = java.lang.String(buffer, 0).toString()
                    return
                }
                idx++
                cursor += -payload!![slot]
                slot++
            }
        }

        // Decodes a string with a two-letter grid cipher whose table and width are resolved reflectively.
        @JvmStatic
        private fun decryptString(shift: Byte, encoded: String?, groupHint: Int, segments: Array<Any?>) {
            val spin: CharArray? = encoded?.toCharArray()
            // Holds the pair position and both letters written here, plus the row and column
            // fields that are read after each reflected call.
            val window = CipherState()
            var table: CharArray? = charTable
            if (table != null) {
                cursorA = (cursorB + 89) % 128
                val temp = CharArray(table.size)
                for (i in 0 until table.size) {
                    cursorA = (cursorB + 119) % 128
                    val entry = table[i]
                    val decoded = try {
                        // Method objects are cached in ReflectionCache.methodCache under a fixed
                        // int key, so the class load and getMethod run only on the first miss. The
                        // width lookup below uses the same key and the same method.
                        val value = ReflectionCache.methodCache
                        var metaCache = value[-1726499333]
                        if (metaCache == null) {
                            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            val code = (35478 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)).toChar()
                            val tp = 58 - TextUtils.lastIndexOf("", '0', 0)
                            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                            val loaded = ReflectionCache.loadClass(
                                code,
                                tp,
                                1016 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)
                            ) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeBytes(0, 0, 1, nameOut)
                            metaCache = loaded.getMethod(nameOut[0] as String, Int::class.java)
                            value[-1726499333] = metaCache
                        }
                        (metaCache as Method).invoke(null, entry.code) as Char
                    } catch (e: Throwable) {
                        // Reflection wraps an exception thrown by the target in
                        // InvocationTargetException. Rethrowing the cause surfaces the target's
                        // own exception, and other errors pass through unchanged.
                        throw e.cause ?: e
                    }
                    temp[i] = decoded
                }
                cursorB = (cursorA + 99) % 128
                // Only the local variable changes, so every call remaps charTable from scratch.
                table = temp
            }
            // Width of the cipher grid
            val pivotValue = try {
                val value = ReflectionCache.methodCache
                var metaCache = value[-1726499333]
                if (metaCache == null) {
                    val code = (35478 - TextUtils.getTrimmedLength("")).toChar()
                    val tp = 59 - KeyEvent.getDeadChar(0, 0)
                    val uptime = SystemClock.elapsedRealtime()
                    val loaded = ReflectionCache.loadClass(
                        code,
                        tp,
                        1017 - (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1)
                    ) as Class<*>
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeBytes(0, 0, 1, nameOut)
                    metaCache = loaded.getMethod(nameOut[0] as String, Int::class.java)
                    value[-1726499333] = metaCache
                }
                (metaCache as Method).invoke(null, pivot.code) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val buffer = CharArray(groupHint)
            var idx = groupHint
            // An odd length leaves the last char without a partner, so it is only shifted back and
            // the pair loop stops before it. For example, groupHint 5 gives idx 4, and pairs start
            // at 0 and 2.
            if (groupHint % 2 != 0) {
                idx = groupHint - 1
                buffer[idx] = (spin!![idx].code - shift).toChar()
            }
            // Pairs are read two chars at a time from position 0. idx is even here, so pos+1
            // always stays below idx.
            if (idx > 1) {
                window.position = 0
                while (window.position < idx) {
                    val pos = window.position
                    val left = spin!![pos]
                    window.firstChar = left
                    val right = spin[pos + 1]
                    window.secondChar = right
                    // Doubled letters skip the grid and are only shifted back.
                    if (left == right) {
                        buffer[pos] = (left.code - shift).toChar()
                        buffer[pos + 1] = (right.code - shift).toChar()
                    } else {
                        val value = ReflectionCache.methodCache
                        // Reflected call that is given window and the width. Its result is
                        // compared with the second letter's column to choose which rule applies.
                        val x1 = try {
                            var metaCache = value[1459370190]
                            if (metaCache == null) {
                                val code = KeyEvent.normalizeMetaState(0).toChar()
                                val length = PointF.length(0.0f, 0.0f)
                                val loaded = ReflectionCache.loadClass(
                                    code,
                                    41 - (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1),
                                    112 - TextUtils.getCapsMode("", 0, 0)
                                ) as Class<*>
                                metaCache = loaded.getMethod(
                                    "",
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java
                                )
                                value[1459370190] = metaCache
                            }
                            (metaCache as Method).invoke(
                                null,
                                window, window, pivotValue.code,
                                window, window, pivotValue.code,
                                window, window, pivotValue.code,
                                window, window, pivotValue.code,
                                window
                            ) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        // Grid cells are indexed as row*width+column throughout. For example,
                        // width 5, row 2, column 3 is index 13.
                        val secondColumn = window.secondColumn
                        if (x1 == secondColumn) {
                            // Both letters in the same column
                            val x2 = try {
                                var metaCache = value[2053797486]
                                if (metaCache == null) {
                                    val code = (KeyEvent.getMaxKeyCode() shr 16).toChar()
                                    val scale = TypedValue.complexToFloat(0)
                                    val loaded = ReflectionCache.loadClass(
                                        code,
                                        58 - (if (scale > 0.0f) 1 else if (scale == 0.0f) 0 else -1),
                                        (KeyEvent.getMaxKeyCode() shr 16) + 2659
                                    ) as Class<*>
                                    val nameOut = arrayOfNulls<Any>(1)
                                    decodeBytes(0, 0, 0, nameOut)
                                    metaCache = loaded.getMethod(
                                        nameOut[0] as String,
                                        Any::class.java, Any::class.java, Int::class.java, Int::class.java,
                                        Any::class.java, Any::class.java, Int::class.java, Int::class.java,
                                        Any::class.java, Int::class.java, Any::class.java
                                    )
                                    value[2053797486] = metaCache
                                }
                                (metaCache as Method).invoke(
                                    null,
                                    window, window, pivotValue.code, pivotValue.code,
                                    window, window, pivotValue.code, pivotValue.code,
                                    window, pivotValue.code, window
                                ) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            // The second letter keeps its own cell, and the first takes the index
                            // returned by the second reflected call.
                            val exponent = window.secondRow * pivotValue.code + window.secondColumn
                            val offset = window.position
                            buffer[offset] = table!![x2]
                            buffer[offset + 1] = table[exponent]
                        } else {
                            val a1 = window.firstRow
                            val b1 = window.secondRow
                            if (a1 != b1) {
                                // Different rows and columns: swap the columns
                                val combo = b1 * pivotValue.code + window.firstColumn
                                val offset = window.position
                                buffer[offset] = table!![a1 * pivotValue.code + secondColumn]
                                buffer[offset + 1] = table[combo]
                            } else {
                                // Same row: step both columns back by one
                                cursorA = (cursorB + 49) % 128
                                // Adding the width before subtracting one keeps the column from
                                // going negative. With width 5, column 0 wraps to 4 and column 3
                                // becomes 2.
                                val toggle = (window.firstColumn + pivotValue.code - 1) % pivotValue.code
                                window.firstColumn = toggle
                                val toggle2 = (secondColumn + pivotValue.code - 1) % pivotValue.code
                                window.secondColumn = toggle2
                                val offset = window.position
                                buffer[offset] = table!![a1 * pivotValue.code + toggle]
                                buffer[offset + 1] = table[b1 * pivotValue.code + toggle2]
                            }
                        }
                    }
                    // The next pair overwrites both letters in window, so only the position
                    // carries over between iterations.
                    window.position += 2
                }
            }
            // Every char is XORed with the same constant before the string is built, including
            // chars from the odd tail and from doubled letters.
            for (slot in 0 until groupHint) {
                cursorA = (cursorB + 21) % 128
                buffer[slot] = (buffer[slot].code xor 13722).toChar()
            }
            segments[0] = String(buffer)
        }
    }

    /**
     * Ignores the value argument and returns a fresh instance with this lambda's callback and
     * value, so each run starts at label 0.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        cursorC = (cursorD + 35) % 128
        val gate = SetAnalysesLambda(callback, this.value, completion)
        return gate as Continuation<Unit>
    }

    /**
     * Function2 entry point. It runs the body through createAndInvoke, then sets cursorD from
     * cursorC+3 and returns only when that sum is even. From the starting counters, cursorC ends
     * at 121, which gives 124, so the result is returned.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        cursorC = (cursorD + 53) % 128
        // Throws ClassCastException unless the arguments are a CoroutineScope and a Continuation.
        val result = createAndInvoke(p1 as CoroutineScope, p2 as Continuation<*>)
        val parity = cursorC + 3
        cursorD = parity % 128
        if (parity % 2 == 0) {
            return result
        }
        // Integrity trap for an unexpected counter parity
        val trap = 39 / 0
        return result
    }

    override fun invokeSuspend(resumeValue: Result<Any?>): Any? {
        // The normal path needs cursorD+93 to be odd. For example, cursorD 28 gives 121.
        val gate = cursorD + 93
        cursorC = gate % 128
        if (gate % 2 != 0) {
            // At label 0 the stored value goes to onSuccess within this call, before Unit is
            // returned.
            if (label == 0) {
                if (callback != null) {
                    callback.onSuccess(value)
                } else {
                    // With no callback only this counter moves, and createAndInvoke overwrites
                    // cursorD right after the body returns.
                    cursorD = (cursorC + 65) % 128
                }
                return Unit
            }
            // Reached only with a nonzero label. The IllegalStateException message comes from
            // decryptString, whose shift and length are built from the platform calls below.
            val nanos = SystemClock.elapsedRealtimeNanos()
            val code = ExpandableListView.getPackedPositionGroup(0L)
            val result: Byte = (101 - (if (nanos < 0L) -1 else if (nanos == 0L) 0 else 1)).toByte()
            val yaw: Int = code + 47
            val yawTag = ""
            val window = arrayOfNulls<Any>(1)
            decryptString(result, yawTag, yaw, window)
            // intern returns the pooled instance of the message text.
            val data = (window[0] as String).intern()
            throw IllegalStateException(data)
        }
        // Integrity trap for an unexpected counter parity
        throw NullPointerException()
    }

    /**
     * Makes a fresh copy through create and runs its body once, synchronously, with
     * Result.success(Unit). From cursorC 53 it sets cursorD to 28 before the body, and after the
     * body to (cursorC+113)%128, which is 106 when cursorC is 121.
     */
    private fun createAndInvoke(scope: CoroutineScope, continuation: Continuation<*>): Any? {
        cursorD = (cursorC + 103) % 128
        val outcome = (create(scope, continuation) as SetAnalysesLambda).invokeSuspend(Result.success(Unit))
        cursorD = (cursorC + 113) % 128
        return outcome
    }
}
