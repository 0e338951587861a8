/*
 * Acts as an error handler that logs a decoded prefix followed by the error's full stack trace
 * through SdkLogger. decrypt builds that prefix from a key string, a state string, a seed and a
 * shift. For each character it calls methods found by reflection, which update a CipherState and
 * return indices into the working key and state arrays. Those methods are looked up once under
 * integer keys in ReflectionCache.methodCache, and their names are rebuilt by decodeName from
 * dataBytes. The object's init block fills dataBytes, seedByte and the key fields, so they are set
 * before any decrypt call reads them.
 */
package app.liveness.callbacks

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.os.Process
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import app.crypto.AnalysisError
import com.zenmebex.internal.CipherState
import com.zenmebex.internal.ReflectionCache
import com.zenmebex.internal.SdkLogger
import java.lang.reflect.Method
import kotlin.jvm.internal.Lambda

internal object StringDecoder : Lambda<Unit>(1), (AnalysisError) -> Unit {

    /**
     * Set by initKeys, then XOR-masked and folded into every output character of decrypt.
     */
    private var keyLong: Long = 0L
    private var keyInt: Int = 0
    private var keyChar: Char = '\u0000'

    // Counters behind the opaque branches in decrypt()
    private var decryptParity: Int = 0
    private var decryptStep: Int = 1

    // Counters behind the opaque branches in init, invoke() and process()
    private var invokeParity: Int = 0
    private var invokeStep: Int = 1

    fun process(error: AnalysisError) {
        // The seed and shift are passed to decrypt: the seed is XORed into the first state char
        // and the shift is added to the third key char.
        val seed = (KeyEvent.normalizeMetaState(0) + 11953).toChar()
        val shift = Color.alpha(0) + 576082610
        val prefix = decrypt("", "\u0000\u0000\u0000\u0000", seed, "", shift)
        // intern returns the pooled instance of the decoded prefix, and the stack trace text is
        // appended after it.
        SdkLogger.log(prefix.intern() + error.stackTraceToString())
        val step = invokeParity + 31
        invokeStep = step % 128
    }

    override fun invoke(error: AnalysisError) {
        val step = invokeStep + 117
        invokeParity = step % 128
        val fail = step % 2 != 0
        process(error)
        if (fail) {
            @Suppress("DIVISION_BY_ZERO", "UNUSED_VARIABLE")
            val unreachable = 57 / 0
        }
    }

    /**
     * Byte table read by decodeName; seedByte supplies the bits that pick the name offsets in
     * decrypt.
     */
    private var dataBytes: ByteArray? = null
    private var seedByte: Int = 0

    /**
     * Runs once, on first access to the object; initArrays and initKeys must both finish before
     * decrypt uses the fields they set.
     */
    init {
        initArrays()
        initKeys()
        val check = invokeParity + 29
        invokeStep = check % 128
        if (check % 2 == 0) {
            throw NullPointerException()
        }
    }

    private fun initArrays() {
            dataBytes = byteArrayOf()
            seedByte = 211
        }

    private fun initKeys() {
            keyLong = 7306645764130280347L
            keyInt = -106936086
            keyChar = '\u139b'
        }

    // Rebuilds a method name from the byte table; the result is read as Latin-1
    private fun decodeName(offset: Int, adjustment: Int, length: Int): String {
            // The first output byte is 119 minus offset, and each later byte adds the next table
            // byte to a running Int that is then truncated to a byte; for example, decodeName(0,
            // 0, 0) gives size 1 and returns a single byte of value 119.
            var result = 119 - offset
            val data = dataBytes
            var arrayIndex = 3 - adjustment * 2
            val size = length * 3 + 1
            val resultBytes = ByteArray(size)
            // When dataBytes is null, only a request with length 0 (size 1) returns; any longer
            // request reaches the !! dereference and throws.
            if (data == null) {
                result += arrayIndex
            }
            var resultIndex = 0
            while (true) {
                val nextIndex = resultIndex + 1
                resultBytes[resultIndex] = result.toByte()
                // The index is incremented before the table is read, so the first byte read is at
                // 4 minus adjustment times 2.
                arrayIndex++
                if (nextIndex == size) {
                    return String(resultBytes, Charsets.ISO_8859_1)
                }
                result += data!![arrayIndex]
                resultIndex = nextIndex
            }
        }

    // Decodes a string; each step of the key schedule goes through methods resolved by reflection
    private fun decrypt(input: String, key: String, seed: Char, state: String, shift: Int): String {
        val entryStep = decryptParity + 93
        decryptStep = entryStep % 128
        if (entryStep % 2 == 0) {
            throw NullPointerException()
        }
        // The working state and key are copies, and only these copies are changed by the seed, the
        // shift and each round.
        val stateChars = state.toCharArray()
        val keyStep = decryptStep + 55
        decryptParity = keyStep % 128
        val keyChars = key.toCharArray()
        val inputChars = input.toCharArray()
        val cipherState = CipherState()
        val stateCopy = stateChars.copyOf()
        val keyCopy = keyChars.copyOf()
        // The state needs at least one char here and the key at least three, otherwise the index
        // access throws ArrayIndexOutOfBoundsException.
        stateCopy[0] = (stateCopy[0].code xor seed.code).toChar()
        keyCopy[2] = (keyCopy[2].code + shift).toChar()
        val output = CharArray(inputChars.size)
        // position drives the loop: each pass handles inputChars[position], and the methods called
        // by reflection receive this same CipherState.
        cipherState.position = 0
        while (cipherState.position < inputChars.size) {
            // Each method is resolved on its first use, stored under its integer key, and taken
            // from the cache on later passes.
            val cache = ReflectionCache.methodCache
            val keyIndex = try {
                // The returned Int indexes keyCopy, so it must lie within the key's length.
                var indexMethod = cache[-949388321]
                if (indexMethod == null) {
                    val owner = ReflectionCache.loadClass(
                        ((ViewConfiguration.getMinimumFlingVelocity() shr 16) + 58282).toChar(),
                        37 - Drawable.resolveOpacity(0, 0),
                        1806 - TextUtils.getTrimmedLength("")
                    ) as Class<*>
                    // With seedByte 211, 211 and 0xe gives 2 and nameShift is 0, so the name comes
                    // from decodeName(2, 0, 0).
                    val nameOffset = (seedByte and 0xe).toByte()
                    val nameShift = (nameOffset - 2).toByte()
                    indexMethod = owner.getMethod(
                        decodeName(nameOffset.toInt(), nameShift.toInt(), nameShift.toInt()),
                        Any::class.java
                    )
                    cache[-949388321] = indexMethod
                }
                (indexMethod as Method).invoke(null, cipherState) as Int
            } catch (e: Throwable) {
                // Reflection wraps exceptions thrown by the invoked method; rethrowing the cause
                // passes that method's own exception to the caller.
                throw e.cause ?: e
            }
            val stateIndex = try {
                var indexMethod = cache[796049249]
                if (indexMethod == null) {
                    val owner = ReflectionCache.loadClass(
                        View.resolveSize(0, 0).toChar(),
                        ImageFormat.getBitsPerPixel(0) + 44,
                        Color.alpha(0) + 682
                    ) as Class<*>
                    // With seedByte 211, 211 and 5 gives 1 and nameShift is 0, so the name comes
                    // from decodeName(1, 0, 0).
                    val nameOffset = (seedByte and 5).toByte()
                    val nameShift = (nameOffset - 1).toByte()
                    indexMethod = owner.getMethod(
                        decodeName(nameOffset.toInt(), nameShift.toInt(), nameShift.toInt()),
                        Any::class.java
                    )
                    cache[796049249] = indexMethod
                }
                (indexMethod as Method).invoke(null, cipherState) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // position mod 4 selects the state char, so the state must hold at least four chars
            // once position reaches 3.
            val product = stateCopy[cipherState.position % 4].code * 32718
            val keyValue = keyCopy[keyIndex]
            try {
                var updateMethod = cache[-1746602943]
                if (updateMethod == null) {
                    val owner = ReflectionCache.loadClass(
                        (59959 - Color.argb(0, 0, 0, 0)).toChar(),
                        ExpandableListView.getPackedPositionType(0L) + 53,
                        921 - ((Process.getThreadPriority(0) + 20) shr 6)
                    ) as Class<*>
                    // This lookup takes an Object and two ints, matching the call below with
                    // cipherState, product and the key char code.
                    updateMethod = owner.getMethod(
                        decodeName(0, 0, 0),
                        Any::class.java, Int::class.java, Int::class.java
                    )
                    cache[-1746602943] = updateMethod
                }
                (updateMethod as Method).invoke(null, cipherState, product, keyValue.code)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // The state char at stateIndex times 32718, together with the key char at keyIndex,
            // yields the replacement key char.
            val mixed = stateCopy[stateIndex].code * 32718
            val mixedKey = keyCopy[keyIndex]
            val nextKey = try {
                var mixMethod = cache[1566419377]
                if (mixMethod == null) {
                    val owner = ReflectionCache.loadClass(
                        (View.MeasureSpec.getSize(0) + 55052).toChar(),
                        TextUtils.getTrimmedLength("") + 39,
                        Color.rgb(0, 0, 0) + 16778335
                    ) as Class<*>
                    mixMethod = owner.getMethod(decodeName(54, 0, 0), Int::class.java, Int::class.java)
                    cache[1566419377] = mixMethod
                }
                (mixMethod as Method).invoke(null, mixed, mixedKey.code) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // Both arrays are changed at stateIndex, so later characters depend on every earlier
            // one and must be decoded in order.
            keyCopy[stateIndex] = nextKey
            stateCopy[stateIndex] = cipherState.feedback
            val position = cipherState.position
            val inputChar = inputChars[position]
            // Each output char is the XOR of the updated state char, the input char and the three
            // key fields, each masked with the same 64-bit constant; the final toChar keeps only
            // the low 16 bits, so only the low 16 bits of each term affect the result.
            output[position] = (stateCopy[stateIndex].code.toLong()
                    xor inputChar.code.toLong()
                    xor (keyLong xor 0x65666B9C3699139BL)
                    xor (keyInt.toLong() xor 0x65666B9C3699139BL).toInt().toLong()
                    xor (keyChar.code.toLong() xor 0x65666B9C3699139BL).toInt().toChar().code.toLong()).toInt().toChar()
            cipherState.position = position + 1
            val loopStep = decryptStep + 35
            decryptParity = loopStep % 128
        }
        // The output has exactly one char for each input char.
        return String(output)
    }

}
