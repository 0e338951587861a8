/*
 * Produces two values from certificate data: a SHA-256 digest of a certificate's encoded public
 * key, and the first capture group that a regex finds in a principal's name. The regex pattern is
 * built at run time by decodeString, which runs each pair of chars through 16 rounds. Each round
 * calls a static method found by reflection and cached in ReflectionCache.methodCache. The init
 * block must set the key chars and counters before decodeString runs, and every public method
 * writes the shared counter fields on entry and exit.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import java.lang.reflect.Method
import java.security.Principal
import java.security.cert.Certificate

import kotlin.math.sign

import okio.ByteString

object CertificateUtils {
    private var keySeed: Int = 0
    /**
     * decodeKeyName adds bytes from this array into its running value; initKeyData makes it
     * non-null during init.
     */
    private var keyBytes: ByteArray? = null

    /**
     * Every write to sequenceStep and runCounter takes % 128, so they stay in 0..127;
     * analysisCounter keeps its init value of 0.
     */
    private var sequenceIndex: Int = 0
    private var sequenceStep: Int = 0
    private var analysisCounter: Int = 0
    private var runCounter: Int = 0

    /**
     * key0 and key2 are XORed with a 64-bit constant and cut to 16 bits before each use; key1 and
     * key3 go to the reflected method unchanged.
     */
    private var key2: Char = '\u0000'
    private var key3: Char = '\u0000'
    private var key0: Char = '\u0000'
    private var key1: Char = '\u0000'

    init {
        // This runs before the key chars are assigned, so keyBytes is set before anything can call
        // decodeKeyName.
        initKeyData()

        sequenceIndex = 0
        sequenceStep = 1
        analysisCounter = 0
        runCounter = 1

        key2 = '\u75c8'
        key3 = '\u2417'
        key0 = '\u0b25'
        key1 = '\u2875'
    }

    @JvmStatic
    fun publicKeyFingerprint(certificate: Certificate): ByteString {
        val entryCheck = analysisCounter + 107
        runCounter = entryCheck % 128

        val encoded = certificate.publicKey.encoded
        return ByteString.of(*encoded).sha256()
            .also {
                val exitCheck = analysisCounter + 87
                runCounter = exitCheck % 128
            }
    }

    @JvmStatic
    fun extractFromPrincipal(principal: Principal): String? {
        // tag is passed as decodeString's length, the number of decoded chars kept; for any thread
        // id below 2^22 the shift gives 0, so tag is 15.
        val tag = (android.os.Process.myTid() shr 22) + 15
        val pattern = "".decodeString(tag)
            .intern()

        val regex = Regex(pattern)
        val subjectName: String = principal.name

        val result = regex.find(subjectName, 0)
        val value = if (result != null) {
            val check = analysisCounter + 29
            runCounter = check % 128
            // analysisCounter stays 0, so check is 29, which is odd, and this branch is skipped.
            val isEvenStep = check % 2 == 0
            if (isEvenStep) {
                result.groupValues
                throw NullPointerException()
            }
            // getOrNull gives null when the pattern has no first group, just as a missing match
            // does.
            result.groupValues.getOrNull(1)
        } else {
            val check = analysisCounter + 77
            runCounter = check % 128
            null
        }

        val exitCheck = analysisCounter + 11
        runCounter = exitCheck % 128
        // exitCheck is 0 + 11 = 11, which is odd, so the method returns normally.
        if (exitCheck % 2 == 0) {
            throw NullPointerException()
        }

        return value
    }

    private fun String.decodeString(
        length: Int
    ): String = try {
        val entryCheck = sequenceIndex + 115
        sequenceStep = entryCheck % 128
        // sequenceIndex starts at 0 and each call adds 38 mod 128, so it stays even; entryCheck is
        // therefore always odd.
        if (entryCheck % 2 == 0) {
            throw NullPointerException()
        }

        val src = toCharArray()
        val dest = CharArray(src.size)

        // Only position is set here; the loop depends on the reflected call at the end of each
        // pass to move it forward.
        val ctx = DecodeState().apply { position = 0 }
        val chunk = CharArray(2)

        while (ctx.position < src.size) {
            val start = ctx.position
            chunk[0] = src[start]
            chunk[1] = src[start + 1]

            // subType drops by 40503 each round, for example 58224, then 17721, then -22782; after
            // 16 rounds it is -589824, well within Int.
            var subType = 58224
            sequenceIndex = (sequenceStep + 51) % 128

            // 16 Feistel-style rounds over each pair of chars
            repeat(16) {
                val temp0 = (chunk[0].code + subType) xor
                        ((chunk[0].code shl 4) + (key0.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                val temp2 = chunk[0].code ushr 5
                val cache = ReflectionCache.methodCache
                // If the cache has no entry, the class and method are resolved once and stored, so
                // later rounds skip reflection.
                val call = cache[709207841] as Method? ?: run {
                    val packed = ExpandableListView.getPackedPositionForChild(0, 0)
                    val owner = ReflectionCache.loadClass(
                        (packed.sign + 1).toChar(),
                        39 - TextUtils.getOffsetBefore("", 0),
                        1353 - ExpandableListView.getPackedPositionType(0L)
                    ) as Class<*>

                    val methodName = decodeKeyName(0, 0, 1)

                    owner.getMethod(methodName,
                        Int::class.java, Int::class.java, Int::class.java, Int::class.java)
                        .also { cache[709207841] = it }
                }

                chunk[1] = call.invoke(null, chunk[1].code, temp0, temp2, key1.code) as Char

                val temp7 = (chunk[1].code + subType) xor
                        ((chunk[1].code shl 4) + (key2.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                val temp9 = chunk[1].code ushr 5

                // This uses the same cache key as the first lookup, so both halves of every round
                // call the same method.
                val call2 = cache[709207841] as Method? ?: run {
                    val owner = ReflectionCache.loadClass(
                        (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                        39 - View.getDefaultSize(0, 0),
                        1353 - Gravity.getAbsoluteGravity(0, 0)
                    ) as Class<*>

                    val methodName = decodeKeyName(0, 0, 1)

                    owner.getMethod(methodName,
                        Int::class.java, Int::class.java, Int::class.java, Int::class.java)
                        .also { cache[709207841] = it }
                }

                chunk[0] = call2.invoke(null, chunk[0].code, temp7, temp9, key3.code) as Char

                subType -= 40503
            }

            // Each pair is written back at the index it was read from, so dest matches src in
            // length.
            dest[ctx.position] = chunk[0]
            dest[ctx.position + 1] = chunk[1]

            run {
                val cache = ReflectionCache.methodCache
                // This lookup uses its own cache key and a method with two Object parameters; ctx
                // is passed as both arguments.
                val call3 = cache[522067635] as Method? ?: run {
                    val packed = ExpandableListView.getPackedPositionForGroup(0)
                    val owner = ReflectionCache.loadClass(
                        (15034 - (ViewConfiguration.getPressedStateDuration() shr 16)).toChar(),
                        packed.sign + 45,
                        Color.green(0) + 2843
                    ) as Class<*>

                    val methodName = decodeKeyName(0, 0, 0)

                    owner.getMethod(methodName,
                        Any::class.java, Any::class.java)
                        .also { cache[522067635] = it }
                }

                // advances the cursor to the next pair
                call3.invoke(null, ctx, ctx)
            }
        }

        // String throws if length is larger than dest.size.
        String(dest, 0, length)
    } catch (t: Throwable) {
        // Reflection wraps thrown errors in InvocationTargetException; rethrowing the cause lets
        // callers see the real exception.
        throw t.cause ?: t
    }

    private fun decodeKeyName(
        dataSize: Int,
        offsetSeed: Byte,
        t: Int
    ): String {
        val key = keyBytes

        // With dataSize 0, s is 1 and last is 0, so the loop stores one byte and breaks before
        // reading keyBytes.
        val s = 1 - dataSize * 3
        var n = 105 - t

        var fromIndex = 3 - offsetSeed * 4
        val buffer = ByteArray(s)
        val last = s - 1
        var resultIndex = 0

        if (key == null) {
            n += last
        }

        while (true) {
            // fromIndex is increased before each read, so the first index read is 4 - offsetSeed *
            // 4.
            fromIndex++
            buffer[resultIndex] = n.toByte()
            if (resultIndex == last) {
                break
            }
            resultIndex++
            n += key!![fromIndex]
        }

        // each byte becomes the char of the same value
        return String(buffer, Charsets.ISO_8859_1)
    }

    private fun initKeyData() {
        keyBytes = byteArrayOf()
        keySeed = 216
    }
}
