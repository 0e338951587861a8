package com.zenmebex.internal

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.Base64
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.auth0.android.jwt.Claim
import com.auth0.android.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.interfaces.DecodedJWT
import java.lang.reflect.Method
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.RSAPublicKey
import java.util.Date

/** Checks the RSA signature of a JWT against the given public key. */
object TokenVerifier {
    /**
     * Byte source for decodeBytes. It stays null until initKeys runs from the init block. While it
     * is null, decodeBytes takes its alternate starting value instead of its normal one.
     */
    private var encodedData: ByteArray? = null
    /**
     * Key material for decodeString. Each entry goes through a reflectively resolved method twice,
     * and the second result becomes the round-key array, so this array's length sets how many
     * round keys exist.
     */
    private val keyWords = intArrayOf()

    /**
     * Kotlin runs property initializers and init blocks in declaration order on first access to
     * the object. So encodedData is assigned here, after its null initializer and before verify or
     * any decoder can run.
     */
    init {
        initKeys()
    }

    /**
     * Returns normally only if every check passes; otherwise the exception from parsing, splitting
     * or verification propagates. The token is read twice: once by the Android JWT parser for its
     * claims, and once by splitting on the decoded separator for the raw segments that the
     * signature covers.
     */
    @JvmStatic
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun verify(s: String, key: RSAPublicKey) {
        // Single-slot array used as an out parameter; decodeString writes its decoded text into
        // index 0.
        val separator = arrayOfNulls<Any>(1)
        decodeString(intArrayOf(891014470, 1458298024), -ImageFormat.getBitsPerPixel(0), separator)
        // This is a plain-string split, not a regex. TokenClaims later reads parts 0 to 2, so a
        // token with fewer than three segments fails there with an index error rather than here.
        val parts = s.split((separator[0] as String).intern())
        // JWT(s) parses header and payload up front, so a malformed token throws before any
        // signature work starts.
        val tokenClaims = TokenClaims(JWT(s), s, parts)
        // The library verifier is built around RsaVerifier with issued-at checking switched off,
        // then run against the wrapper. It compares getAlgorithm with RsaVerifier's name, calls
        // RsaVerifier.verify and checks the remaining time claims, throwing on any failure. The
        // decoded token it returns is discarded.
        com.auth0.jwt.JWT.require(RsaVerifier(key, tokenClaims)).ignoreIssuedAt().build().verify(tokenClaims)
    }

    /**
     * Adapts the Android parser's result to the java-jwt DecodedJWT interface so the java-jwt
     * verifier can run on it. Claim getters forward to the parsed token. Header, payload and
     * signature come straight from the split segments, so the signature is checked over the exact
     * text received.
     */
    class TokenClaims(
        private val jwt: JWT,
        private val token: String,
        private val parts: List<String>
    ) : DecodedJWT {
        override fun getId(): String? {
            return jwt.getId()
        }

        override fun getIssuer(): String? {
            return jwt.getIssuer()
        }

        override fun getSubject(): String? {
            return jwt.getSubject()
        }

        override fun getAudience(): List<String>? {
            return jwt.getAudience()
        }

        override fun getExpiresAt(): Date? {
            return jwt.getExpiresAt()
        }

        override fun getNotBefore(): Date? {
            return jwt.getNotBefore()
        }

        override fun getIssuedAt(): Date? {
            return jwt.getIssuedAt()
        }

        /**
         * Raw, still-encoded first segment. RsaVerifier signs over this exact text, so it must not
         * be re-encoded or normalized.
         */
        override fun getHeader(): String {
            return parts[0]
        }

        override fun getPayload(): String {
            return parts[1]
        }

        /**
         * Still base64url text; RsaVerifier decodes it before checking.
         */
        override fun getSignature(): String {
            return parts[2]
        }

        /**
         * Each call creates a fresh ClaimValue around the parser's claim for that name.
         */
        override fun getClaim(s: String): com.auth0.jwt.interfaces.Claim {
            return ClaimValue(jwt.getClaim(s))
        }

        /**
         * The claim name is decoded on every call and looked up with jwt.getClaim, which reads
         * payload claims. getType and getAlgorithm, by contrast, read the header map.
         */
        override fun getKeyId(): String? {
            val name = arrayOfNulls<Any>(1)
            decodeText(
                "", false,
                4 - ViewConfiguration.getZoomControlsTimeout().compareTo(0L),
                TextUtils.getCapsMode("", 0, 0) + 267,
                1 - Process.getGidForName(""),
                name
            )
            return jwt.getClaim((name[0] as String).intern()).asString()
        }

        override fun getToken(): String {
            return token
        }

        /**
         * Reads the header map under a decoded key and returns null when the header has no such
         * entry.
         */
        override fun getType(): String? {
            val map = jwt.getHeader()
            val name = arrayOfNulls<Any>(1)
            decodeText(
                "", false,
                3 - ExpandableListView.getPackedPositionType(0L),
                KeyEvent.normalizeMetaState(0) + 274,
                3 - View.resolveSizeAndState(0, 0, 0),
                name
            )
            return map[(name[0] as String).intern()]
        }

        override fun getContentType(): String? {
            return null
        }

        /**
         * Builds a new map with one ClaimValue per payload claim key. toMap hands the caller a
         * copy, so changing it has no effect on later calls.
         */
        override fun getClaims(): Map<String, com.auth0.jwt.interfaces.Claim> {
            return jwt.getClaims().keys.associateWith { getClaim(it) }.toMap()
        }

        override fun getHeaderClaim(s: String?): com.auth0.jwt.interfaces.Claim? {
            return null
        }

        /**
         * The java-jwt verifier compares this value with RsaVerifier's name. The decoded key must
         * therefore name the header entry that holds the algorithm, or every token is rejected
         * before its signature is checked.
         */
        override fun getAlgorithm(): String? {
            val map = jwt.getHeader()
            val name = arrayOfNulls<Any>(1)
            decodeText(
                "", true,
                3 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                260 - Drawable.resolveOpacity(0, 0),
                1 - (KeyEvent.getMaxKeyCode() shr 16),
                name
            )
            return map[(name[0] as String).intern()]
        }

        companion object {
            /**
             * Byte source for the decodeName below; with size 0, decodeName never reads it.
             */
            private val encodedBytes: ByteArray? = byteArrayOf()
            /**
             * Passed unchanged as the second argument of the per-character reflective transform in
             * decodeText.
             */
            private val charKey = 1880454129

            // Decodes an obfuscated string into out[0].
            private fun decodeText(text: String?, reverse: Boolean, length: Int, base: Int, shift: Int, out: Array<Any?>) {
                // Each output char is built in steps. First, base is added to the source char
                // code. Next, the sum and charKey pass through a reflectively resolved static
                // method. After the loop the array is optionally rotated left by shift, then
                // reversed. text must hold at least length chars, and a positive shift must not
                // exceed length, or the array copies throw.
                val source = text?.toCharArray()
                val state = DecodeState()
                var chars = CharArray(length)
                // The loop never increments state.index itself. The reflective call at the end of
                // each pass receives state and is the only thing that moves it, so the loop ends
                // only through that call.
                state.index = 0
                while (state.index < length) {
                    val position = state.index
                    state.current = source!![position]
                    chars[position] = (base + state.current.code).toChar()
                    val current = chars[position]
                    // Methods are cached in the shared ReflectionCache.methodCache under fixed
                    // integer keys. The first use loads the class and resolves the method by a
                    // decoded name and exact parameter types. Every later use, from this or any
                    // decoder using the same key, reuses the stored Method.
                    val cache = ReflectionCache.methodCache
                    val decoded = try {
                        var method = cache[1872778960]
                        if (method == null) {
                            val cls = ReflectionCache.loadClass(
                                ((ViewConfiguration.getScrollDefaultDelay() shr 16) + 34358).toChar(),
                                TextUtils.getCapsMode("", 0, 0) + 41,
                                2567 - (Process.myPid() shr 22)
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 1, 0, name)
                            method = cls.getMethod(name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                            cache[1872778960] = method
                        }
                        (method as Method).invoke(null, current.code, charKey) as Char
                    } catch (e: Throwable) {
                        // Reflective invoke wraps the target's exception in
                        // InvocationTargetException, so rethrowing the cause gives callers the
                        // original exception. Lookup failures have no cause and are rethrown as
                        // they are.
                        throw e.cause ?: e
                    }
                    // The reflective result replaces the provisional base-shifted char stored a
                    // few lines above.
                    chars[position] = decoded
                    try {
                        var method = cache[755709374]
                        if (method == null) {
                            val cls = ReflectionCache.loadClass(
                                (40374 - Color.alpha(0)).toChar(),
                                SystemClock.elapsedRealtime().compareTo(0L) + 41,
                                1158 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 0, name)
                            method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[755709374] = method
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                // Left rotation by shift, moving the first shift chars to the end. For length 5
                // and shift 2, "a b c d e" becomes "c d e a b". The first copy places a and b at
                // indexes 3 and 4; the second places c, d and e at 0 to 2.
                if (shift > 0) {
                    state.shift = shift
                    val copy = CharArray(length)
                    System.arraycopy(chars, 0, copy, 0, length)
                    System.arraycopy(copy, 0, chars, length - state.shift, state.shift)
                    System.arraycopy(copy, state.shift, chars, 0, length - state.shift)
                }
                // Reverses the rotated array into a fresh one. The same reflective call advances
                // state.index, which is reset to 0 for this pass.
                if (reverse) {
                    val reversed = CharArray(length)
                    state.index = 0
                    while (state.index < length) {
                        val position = state.index
                        reversed[position] = chars[length - position - 1]
                        try {
                            val cache = ReflectionCache.methodCache
                            var method = cache[755709374]
                            if (method == null) {
                                val cls = ReflectionCache.loadClass(
                                    (AndroidCharacter.getMirror('0').code + 40326).toChar(),
                                    ViewConfiguration.getZoomControlsTimeout().compareTo(0L) + 41,
                                    1158 - Color.red(0)
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeName(0, 0, 0, name)
                                method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                                cache[755709374] = method
                            }
                            (method as Method).invoke(null, state, state)
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                    chars = reversed
                }
                out[0] = String(chars)
            }

            /**
             * Builds a string of size*2+1 chars. The first byte is 121 - base, and each next byte
             * is the previous one minus source[position], reading from index 4 - start*3 onward.
             * With size 0 it writes one byte and returns without touching the source; with size 1
             * it writes three bytes and reads two source entries.
             */
            private fun decodeName(start: Int, base: Int, size: Int, out: Array<Any?>) {
                var position = 4 - start * 3
                val length = size * 2 + 1
                var value = 121 - base
                val source = encodedBytes
                val bytes = ByteArray(length)
                // For a null source, the start value becomes position - length and reading starts
                // one index later. Any further step would then hit the !! below, so a null source
                // only works for one-byte results.
                if (source == null) {
                    value = position - length
                    position++
                }
                var index = 0
                while (true) {
                    val next = index + 1
                    bytes[index] = value.toByte()
                    if (next == length) {
                        // The hibyte constructor makes each char the unsigned byte value with high
                        // byte 0, so every char lies in 0..255.
                        out[0] = java.lang.String(bytes, 0).toString()
                        return
                    }
                    value -= source!![position]
                    position++
                    index = next
                }
            }
        }
    }

    /**
     * Lets a claim from the Android parser stand where java-jwt expects its own Claim type; the
     * typed getters forward to the wrapped claim.
     */
    class ClaimValue(private val claim: Claim) : com.auth0.jwt.interfaces.Claim {
        override fun asString(): String? {
            return claim.asString()
        }

        override fun asInt(): Int? {
            return claim.asInt()
        }

        override fun asLong(): Long? {
            return claim.asLong()
        }

        override fun asDouble(): Double? {
            return claim.asDouble()
        }

        override fun asBoolean(): Boolean? {
            return claim.asBoolean()
        }

        override fun asMap(): Map<String, Any> {
            return LinkedHashMap()
        }

        override fun asDate(): Date? {
            return claim.asDate()
        }

        /**
         * Forwards to asObject with an unchecked cast to T, so a type mismatch surfaces only where
         * the caller uses the value.
         */
        override fun <T> `as`(type: Class<T>): T {
            return claim.asObject(type) as T
        }

        override fun <T> asArray(type: Class<T>): Array<T> {
            return claim.asArray(type)
        }

        override fun <T> asList(type: Class<T>): List<T> {
            return claim.asList(type)
        }

        override fun isNull(): Boolean {
            return claim == null
        }
    }

    /**
     * Both the name and the description are decoded inside the superclass constructor arguments,
     * before the class body runs. The library verifier compares the name with the token header's
     * algorithm. Signatures are checked with the key and segments captured at construction.
     */
    class RsaVerifier(private val publicKey: RSAPublicKey, private val tokenClaims: TokenClaims) : Algorithm(
        run {
            /**
             * The decoded name is fixed once per RsaVerifier instance, because it is computed only
             * here.
             */
            val name = arrayOfNulls<Any>(1)
            decodeChars(
                SystemClock.elapsedRealtimeNanos().compareTo(0L) + 4,
                ViewConfiguration.getJumpTapTimeout() shr 16,
                TextUtils.getCapsMode("", 0, 0).toChar(),
                name
            )
            (name[0] as String).intern()
        },
        run {
            val description = arrayOfNulls<Any>(1)
            decodeChars(
                (ViewConfiguration.getKeyRepeatDelay() shr 16) + 13,
                5 - TextUtils.indexOf("", "", 0, 0),
                (MotionEvent.axisFromString("") + 1).toChar(),
                description
            )
            (description[0] as String).intern()
        }
    ) {
        // Checks the captured token's signature; the passed token is not read.
        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
        override fun verify(decodedJwt: DecodedJWT) {
            // Decodes the scheme name passed to Signature.getInstance. It must name a scheme
            // offered by an installed provider, or getInstance throws NoSuchAlgorithmException.
            val name = arrayOfNulls<Any>(1)
            decodeChars(
                14 - SystemClock.elapsedRealtime().compareTo(0L),
                5 - Color.argb(0, 0, 0, 0),
                (ViewConfiguration.getEdgeSlop() shr 16).toChar(),
                name
            )
            val signature = Signature.getInstance((name[0] as String).intern())
            // initVerify throws InvalidKeyException if the key does not suit the chosen scheme.
            signature.initVerify(publicKey)
            // The verified input is the header segment text, then one byte of value 46, then the
            // payload segment text, all as UTF-8 and in that order. Any change in order or
            // encoding makes valid tokens fail.
            signature.update(tokenClaims.getHeader().toByteArray(Charsets.UTF_8))
            signature.update(46.toByte())
            signature.update(tokenClaims.getPayload().toByteArray(Charsets.UTF_8))
            // Flag 8 is Base64.URL_SAFE, matching the base64url alphabet of token segments. A true
            // result returns at once; false falls through to the exception below.
            if (signature.verify(Base64.decode(tokenClaims.getSignature(), 8))) {
                return
            }
            // On a mismatch, the message is decoded and thrown as IllegalStateException. That type
            // is not among the declared exceptions, so callers catching only those will not catch
            // it.
            val message = arrayOfNulls<Any>(1)
            decodeChars(
                ExpandableListView.getPackedPositionType(0L) + 19,
                66 - AndroidCharacter.getMirror('0').code,
                (ExpandableListView.getPackedPositionChild(0L) + 1).toChar(),
                message
            )
            throw IllegalStateException((message[0] as String).intern())
        }

        override fun sign(bytes: ByteArray): ByteArray {
            return ByteArray(0)
        }

        companion object {
            /**
             * Byte source for the decodeName in this companion.
             */
            private val encodedBytes: ByteArray? = byteArrayOf()
            /**
             * Only its low two bits matter where it is used: keyByte and 3 gives 3, and keyByte
             * and 1 gives 1.
             */
            private val keyByte = 255
            /**
             * decodeChars reads charTable[offset] through charTable[offset + length - 1], so every
             * call needs offset + length to be within this array's size.
             */
            private val charTable = charArrayOf()
            /**
             * Passed as the third argument of the per-position mixing call in decodeChars.
             */
            private val mixKey = 8715030928077158367L

            // Decodes an obfuscated string into out[0].
            private fun decodeChars(length: Int, offset: Int, key: Char, out: Array<Any?>) {
                // Works in two passes. The first turns each charTable entry into a Long through a
                // one-argument reflective method, then mixes it with the position, mixKey and key
                // through a second reflective method. The second pass keeps the low 16 bits of
                // each Long as a char. Both loops rely on the reflective call that takes counter
                // to advance counter.index.
                val counter = DecodeState()
                val values = LongArray(length)
                counter.index = 0
                while (counter.index < length) {
                    val position = counter.index
                    val code = charTable[offset + position]
                    val cache = ReflectionCache.methodCache
                    val value = try {
                        var method = cache[1227808779]
                        if (method == null) {
                            val cls = ReflectionCache.loadClass(
                                (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar(),
                                TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f) + 39,
                                1353 - TypedValue.complexToFloat(0).compareTo(0.0f)
                            ) as Class<*>
                            // With keyByte 255, b is 3 and b1 is 0, so decodeName gets start 3,
                            // step 0 and size 0 and returns a one-char name.
                            val b = (keyByte and 3).toByte()
                            val b1 = (b - 3).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(b.toInt(), b1.toInt(), b1.toInt(), name)
                            method = cls.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[1227808779] = method
                        }
                        (method as Method).invoke(null, code.code) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The position is passed as a Long, so each char's mix depends on where it
                    // sits, not only on its table entry.
                    val index = counter.index.toLong()
                    values[position] = try {
                        var method = cache[243075381]
                        if (method == null) {
                            val cls = ReflectionCache.loadClass(
                                ExpandableListView.getPackedPositionForGroup(0).compareTo(0L).toChar(),
                                ViewConfiguration.getZoomControlsTimeout().compareTo(0L) + 40,
                                434 - TextUtils.getCapsMode("", 0, 0)
                            ) as Class<*>
                            // Here b is 1 and b1 is 0, giving decodeName start 1, step 0 and size
                            // 0.
                            val b = (keyByte and 1).toByte()
                            val b1 = (b - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(b.toInt(), b1.toInt(), b1.toInt(), name)
                            method = cls.getMethod(
                                name[0] as String,
                                Long::class.javaPrimitiveType,
                                Long::class.javaPrimitiveType,
                                Long::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                            cache[243075381] = method
                        }
                        (method as Method).invoke(null, value, index, mixKey, key.code) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    try {
                        var method = cache[1477917524]
                        if (method == null) {
                            val cls = ReflectionCache.loadClass(
                                (27264 - View.resolveSizeAndState(0, 0, 0)).toChar(),
                                39 - TextUtils.indexOf("", ""),
                                TextUtils.indexOf("", '0') + 2405
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 0, name)
                            method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[1477917524] = method
                        }
                        (method as Method).invoke(null, counter, counter)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                val chars = CharArray(length)
                counter.index = 0
                while (counter.index < length) {
                    val position = counter.index
                    // Converting with toInt and then toChar keeps only the low 16 bits of the
                    // mixed value; higher bits are dropped.
                    chars[position] = values[position].toInt().toChar()
                    try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[1477917524]
                        if (method == null) {
                            val cls = ReflectionCache.loadClass(
                                ((ViewConfiguration.getTapTimeout() shr 16) + 27264).toChar(),
                                39 - PointF.length(0.0f, 0.0f).compareTo(0.0f),
                                Drawable.resolveOpacity(0, 0) + 2404
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 0, name)
                            method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[1477917524] = method
                        }
                        (method as Method).invoke(null, counter, counter)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                out[0] = String(chars)
            }

            /**
             * Builds size*4+1 bytes. The first is 100 - start, and each next byte adds
             * source[position], reading from index step*4+4. Every call in this companion passes
             * size 0, which writes a single byte and returns before any read.
             */
            private fun decodeName(start: Int, step: Int, size: Int, out: Array<Any?>) {
                val length = size * 4 + 1
                var position = step * 4 + 4
                val source = encodedBytes
                var value = 100 - start
                val bytes = ByteArray(length)
                val last = length - 1
                // A null source raises the start value by last and the read position by one. With
                // size 0, last is 0, so only the position changes, and it is never read.
                if (source == null) {
                    value += last
                    position++
                }
                var index = 0
                while (true) {
                    bytes[index] = value.toByte()
                    if (index == last) {
                        out[0] = java.lang.String(bytes, 0).toString()
                        return
                    }
                    index++
                    value += source!![position]
                    position++
                }
            }
        }
    }

    // Decodes an obfuscated string into dest[0].
    private fun decodeString(keys: IntArray, offset: Int, dest: Array<Any?>) {
        // Decodes keys two ints per block. Each pair is split into four 16-bit halves and run
        // through 16 Feistel-style rounds with roundKeys. The result is whitened with
        // roundKeys[16] and roundKeys[17] and written out as four chars. keys.size must be even,
        // and keyWords must hold at least 18 entries, since roundKeys takes its length from it.
        val state = CipherState()
        val buff = CharArray(4)
        val out = CharArray(2 * keys.size)
        var lnk = keyWords
        // Each keyWords entry goes through a reflective int-to-int method. Only this result's
        // length is used afterwards, to size roundKeys.
        val transformed = IntArray(lnk.size)
        for (j in lnk.indices) {
            transformed[j] = try {
                val cache = ReflectionCache.methodCache
                var method = cache[-132022066]
                if (method == null) {
                    val cls = ReflectionCache.loadClass(
                        (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                        AudioTrack.getMaxVolume().compareTo(0.0f) + 47,
                        2202 - TextUtils.indexOf("", "")
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeBytes(0, 0, 1, name)
                    method = cls.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                    cache[-132022066] = method
                }
                (method as Method).invoke(null, lnk[j]) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        lnk = transformed
        val length = lnk.size
        val roundKeys = IntArray(length)
        var source = keyWords
        // The same transform is applied again to keyWords. These values, copied into roundKeys,
        // are the ones the rounds actually use.
        val sourceKeys = IntArray(source.size)
        for (j in source.indices) {
            sourceKeys[j] = try {
                val cache = ReflectionCache.methodCache
                var method = cache[-132022066]
                if (method == null) {
                    val cls = ReflectionCache.loadClass(
                        ((Process.getThreadPriority(0) + 20) shr 6).toChar(),
                        47 - TextUtils.indexOf("", '0', 0),
                        2202 - Color.red(0)
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeBytes(0, 0, 1, name)
                    method = cls.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                    cache[-132022066] = method
                }
                (method as Method).invoke(null, source[j]) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        source = sourceKeys
        System.arraycopy(source, 0, roundKeys, 0, length)
        state.index = 0
        // This loop never advances state.index itself; the reflective call taking state at the end
        // of each block does.
        while (state.index < keys.size) {
            var position = state.index
            // Packing example: keys[position] 0x00410042 and keys[position+1] 0x00430044 give buff
            // code units 0x0041, 0x0042, 0x0043 and 0x0044. left then becomes 0x00410042 and right
            // 0x00430044.
            buff[0] = (keys[position] shr 16).toChar()
            buff[1] = keys[position].toChar()
            buff[2] = (keys[position + 1] shr 16).toChar()
            // position is bumped so that buff[3] takes the low half of the second int.
            position++
            buff[3] = keys[position].toChar()
            state.left = (buff[0].code shl 16) + buff[1].code
            state.right = (buff[2].code shl 16) + buff[3].code
            // prepareKeys is called on roundKeys before the rounds and again after the block is
            // written. The rounds read roundKeys between these calls, so moving either call
            // changes the values they see.
            CipherState.prepareKeys(roundKeys)
            for (round in 0 until 16) {
                // Each round XORs left with its round key and feeds the result through
                // CipherState.round and then a reflective combiner that also receives state. It
                // then swaps: the old right becomes left, and the combiner's output becomes right.
                state.left = state.left xor roundKeys[round]
                val mixed = CipherState.round(state.left)
                val next = try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[-598998207]
                    if (method == null) {
                        val cls = ReflectionCache.loadClass(
                            (41402 - ViewConfiguration.getZoomControlsTimeout().compareTo(0L)).toChar(),
                            TextUtils.getTrimmedLength("") + 43,
                            Process.getGidForName("") + 769
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeBytes(0, 0, 2, name)
                        method = cls.getMethod(
                            name[0] as String,
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        cache[-598998207] = method
                    }
                    (method as Method).invoke(null, state, mixed, state, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                state.left = state.right
                state.right = next
            }
            // The last round's swap is undone before the final whitening. right gets the previous
            // left XOR roundKeys[16], and left gets the previous right XOR roundKeys[17].
            val previousLeft = state.left
            state.left = state.right
            state.right = previousLeft
            val right = previousLeft xor roundKeys[16]
            state.right = right
            val left = state.left xor roundKeys[17]
            state.left = left
            // ushr extracts the high halves without sign extension, while toChar on the full int
            // keeps the low halves.
            buff[0] = (left ushr 16).toChar()
            buff[1] = left.toChar()
            buff[2] = (right ushr 16).toChar()
            buff[3] = right.toChar()
            CipherState.prepareKeys(roundKeys)
            val index = state.index
            // The block's four chars go to out[index*2] through out[index*2+3], so out, sized 2 *
            // keys.size, holds two chars per input int.
            out[index * 2] = buff[0]
            out[index * 2 + 1] = buff[1]
            out[index * 2 + 2] = buff[2]
            out[index * 2 + 3] = buff[3]
            try {
                val cache = ReflectionCache.methodCache
                var method = cache[2060439031]
                if (method == null) {
                    val cls = ReflectionCache.loadClass(
                        (ViewConfiguration.getScrollBarSize() shr 8).toChar(),
                        ExpandableListView.getPackedPositionForGroup(0).compareTo(0L) + 45,
                        2359 - View.MeasureSpec.makeMeasureSpec(0, 0)
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeBytes(0, 0, 0, name)
                    method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                    cache[2060439031] = method
                }
                (method as Method).invoke(null, state, state)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        // The third argument is a count, so offset sets how many leading chars form the result and
        // later ones are dropped. It must lie between 0 and out.size, or the constructor throws.
        dest[0] = String(out, 0, offset)
    }

    /**
     * Builds 1 - endOffset*3 bytes. The first is 114 - dstOffset, and each later one subtracts
     * source[position], reading from index 4 - start*2. Every call here passes endOffset 0, giving
     * a one-byte result, so the source is never read and dstOffset alone sets the char.
     */
    private fun decodeBytes(start: Short, endOffset: Short, dstOffset: Short, res: Array<Any?>) {
        var currByte = 114 - dstOffset
        var position = 4 - start * 2
        val source = encodedData
        val size = 1 - endOffset * 3
        val bytes = ByteArray(size)
        val last = size - 1
        // For a null source, the start byte becomes position - last instead of 114 - dstOffset. A
        // one-byte result then depends on start only.
        if (source == null) {
            currByte = position - last
            position++
        }
        var i = 0
        while (true) {
            bytes[i] = currByte.toByte()
            if (i == last) {
                res[0] = java.lang.String(bytes, 0).toString()
                return
            }
            i++
            currByte -= source!![position]
            position++
        }
    }

    /**
     * Called only from the init block; assigning encodedData here gives decodeBytes a non-null
     * source.
     */
    private fun initKeys() {
        encodedData = byteArrayOf()
    }
}
