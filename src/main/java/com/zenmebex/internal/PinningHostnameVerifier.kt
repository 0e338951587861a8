/*
 * Checks HTTPS hosts by first running the platform's default hostname check and then requiring
 * that some certificate in the cleaned peer chain hashes to one of the pins kept from unexpired
 * tokens. The pin set is built once, at construction, from the token list and the creation date.
 * An empty set makes verification fall back to the default check alone. A pinned match is logged
 * with the certificate's subject and chain position. A missing chain, or a chain with no match,
 * raises SSLPeerUnverifiedException with a message produced by a companion decoder whose key step
 * and round step are reached through reflectively looked-up, cached methods.
 */
package com.zenmebex.internal

import android.media.AudioTrack
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import app.liveness.callbacks.Token
import java.lang.reflect.Method
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import okhttp3.internal.tls.CertificateChainCleaner
import okio.ByteString

// ========== SSL CERTIFICATE PINNING ==========
class PinningHostnameVerifier internal constructor(
    certificates: List<Token>,
    private val pin: CertificateChainCleaner,
    private val createdAt: Date = Date(),
    private val plane: SdkLogger = SdkLogger.DEFAULT,
) : HostnameVerifier {

    /**
     * Keeps only tokens whose expiry is strictly after createdAt, so a token expiring exactly then
     * is dropped. The filter runs once, so a pin that expires later stays in the set. Duplicate
     * hashes collapse into one entry.
     */
    private val pinnedHashes: Set<ByteString> = certificates
        .filter { it.expiredAt.after(createdAt) }
        .map { ByteString.of(*it.pinHash()) }
        .toSet()

    /**
     * Returns the set built at construction; nothing here changes it afterwards.
     */
    val trustedHashes: Set<ByteString> get() = pinnedHashes

    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        // With no live pins, pinning is skipped and the result is whatever the default verifier
        // decides.
        if (pinnedHashes.isEmpty()) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        }

        val peerCertificates = session?.peerCertificates
        // A null session and a session with no certificates are handled the same way.
        if (peerCertificates.isNullOrEmpty()) {
            val threadTime = SystemClock.currentThreadTimeMillis()
            // The length depends only on the sign of the thread time: a positive value gives 38,
            // zero gives 39, and a value below -1 gives 40.
            val messageLength = 39 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)
            throw SSLPeerUnverifiedException(decodeToAscii(intArrayOf(), messageLength).intern())
        }

        // The standard hostname check runs before any pin comparison, so a pinned certificate
        // cannot make up for a hostname mismatch.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
            return false
        }

        // Matching runs on the chain returned by the cleaner rather than on the raw peer list; a
        // null hostname fails here at the !! with NullPointerException.
        val certificateChain = pin.clean(peerCertificates.toList(), hostname!!)
        // Non-X509 entries are skipped but still count toward the size in the logged position, and
        // the first match wins; for example, a match on the second of three certificates logs 2/3.
        for ((index, cert) in certificateChain.filterIsInstance<X509Certificate>().withIndex()) {
            if (cert.pinHash() in pinnedHashes) {
                SdkLogger.log(
                    LogEvent.Type.CERTIFICATE_PINNED,
                    LogEvent.Data(
                        certificateSubject = cert.subjectDN.readableName(),
                        certificatePosition = "${index + 1}/${certificateChain.size}",
                    ),
                )
                return true
            }
        }

        val scrollFriction = ViewConfiguration.getScrollFriction()
        // This uses the same sign-based length as above, here taken from scroll friction, so a
        // positive friction gives 38.
        val messageLength = 39 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)
        throw SSLPeerUnverifiedException(decodeToAscii(intArrayOf(), messageLength).intern())
    }

    companion object {
        private val encodedData = byteArrayOf()
        private val cipherKey = intArrayOf()

        // Decrypts an encoded message block by block with the transformed cipher key;
        // the helper methods are looked up reflectively and cached.
        private fun decodeToAscii(data: IntArray, outputLength: Int): String {
            val state = CipherState()
            val block = CharArray(4)
            val output = CharArray(data.size * 2)

            // Each cipherKey entry is passed through a static int-to-int method that is looked up
            // once by reflection and cached under -132022066.
            val transformedKey = IntArray(cipherKey.size)
            for (i in cipherKey.indices) {
                transformedKey[i] = try {
                    var method = ReflectionCache.methodCache[-132022066]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            View.resolveSize(0, 0).toChar(),
                            48 - View.MeasureSpec.makeMeasureSpec(0, 0),
                            2202 - ExpandableListView.getPackedPositionGroup(0L),
                        ) as Class<*>
                        method = type.getMethod(decodeToUtf8String(0, 0, 1), Int::class.javaPrimitiveType)
                        ReflectionCache.methodCache[-132022066] = method
                    }
                    (method as Method).invoke(null, cipherKey[i]) as Int
                } catch (e: Throwable) {
                    // Unwraps the exception raised inside the reflective call, so callers see the
                    // underlying failure rather than the reflection wrapper.
                    throw e.cause ?: e
                }
            }
            val key = IntArray(transformedKey.size)

            val reloadedKey = IntArray(cipherKey.size)
            // This pass uses the same cache key, so once the first pass has stored the method,
            // this lookup branch is skipped; its results are the ones copied into key.
            for (i in cipherKey.indices) {
                reloadedKey[i] = try {
                    var method = ReflectionCache.methodCache[-132022066]
                    if (method == null) {
                        val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        val type = ReflectionCache.loadClass(
                            (AndroidCharacter.getMirror('0').code - 48).toChar(),
                            TextUtils.lastIndexOf("", '0', 0, 0) + 49,
                            2203 - (if (timeout < 0L) -1 else if (timeout == 0L) 0 else 1),
                        ) as Class<*>
                        method = type.getMethod(decodeToUtf8String(0, 0, 1), Int::class.javaPrimitiveType)
                        ReflectionCache.methodCache[-132022066] = method
                    }
                    (method as Method).invoke(null, cipherKey[i]) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            System.arraycopy(reloadedKey, 0, key, 0, transformedKey.size)

            state.index = 0
            // state.index is never changed elsewhere in this method, so the loop advances only
            // through the reflective call at the end of each pass. Each pass reads data[index] and
            // data[index + 1], so data must be consumed in pairs.
            while (state.index < data.size) {
                val position = state.index
                // Each int is split into its high and low 16 bits, and the four chars are then
                // rejoined into two 32-bit halves, left and right.
                block[0] = (data[position] shr 16).toChar()
                block[1] = data[position].toChar()
                block[2] = (data[position + 1] shr 16).toChar()
                block[3] = data[position + 1].toChar()
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                CipherState.permuteKey(key)
                // Each of the sixteen rounds xors left with key[round] and passes it through mix.
                // A reflective method then turns the result into the new right, while the old
                // right becomes left.
                for (round in 0 until 16) {
                    state.left = state.left xor key[round]
                    val mixed = CipherState.mix(state.left)
                    val result = try {
                        var method = ReflectionCache.methodCache[-598998207]
                        if (method == null) {
                            val type = ReflectionCache.loadClass(
                                (41401 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toChar(),
                                43 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                                767 - TextUtils.lastIndexOf("", '0', 0, 0),
                            ) as Class<*>
                            method = type.getMethod(
                                decodeToUtf8String(0, 0, 0),
                                Any::class.java,
                                Int::class.javaPrimitiveType,
                                Any::class.java,
                                Any::class.java,
                            )
                            ReflectionCache.methodCache[-598998207] = method
                        }
                        (method as Method).invoke(null, state, mixed, state, state) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    state.left = state.right
                    state.right = result
                }
                // Undoes the last round's swap and xors in key[16] and key[17], so key needs at
                // least 18 entries.
                val swapped = state.left
                state.left = state.right
                state.right = swapped xor key[16]
                state.left = state.left xor key[17]
                block[0] = (state.left ushr 16).toChar()
                block[1] = state.left.toChar()
                block[2] = (state.right ushr 16).toChar()
                block[3] = state.right.toChar()
                CipherState.permuteKey(key)
                // The offset is index times two, so the four chars of each block line up with the
                // two ints consumed from data.
                val offset = state.index * 2
                output[offset] = block[0]
                output[offset + 1] = block[1]
                output[offset + 2] = block[2]
                output[offset + 3] = block[3]
                try {
                    var method = ReflectionCache.methodCache[2060439031]
                    if (method == null) {
                        val maxVolume = AudioTrack.getMaxVolume()
                        val type = ReflectionCache.loadClass(
                            (android.os.Process.myPid() shr 22).toChar(),
                            45 - View.resolveSizeAndState(0, 0, 0),
                            (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 2358,
                        ) as Class<*>
                        method = type.getMethod(decodeToUtf8String(0, 0, 2), Any::class.java, Any::class.java)
                        ReflectionCache.methodCache[2060439031] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }

            // Only the first outputLength chars are returned, so output must hold at least that
            // many chars or the String constructor throws.
            return String(output, 0, outputLength)
        }

        // Decodes a reflective method name from the offsets in [encodedData].
        private fun decodeToUtf8String(
            startIndex: Short,
            blockCount: Int,
            base: Int,
        ): String {
            val array = encodedData
            // The first output byte is base + 112, and each later byte is the previous one minus
            // the next encodedData byte; the cursor starts at 4 - 2 * startIndex.
            var key = base + 112
            // For example, blockCount 2 gives 9 bytes, while blockCount 0 gives a single byte and
            // reads no data at all.
            val size = blockCount * 4 + 1
            var cursor = 4 - startIndex * 2
            val resultBuffer = ByteArray(size)

            var index = 0
            while (true) {
                val next = index + 1
                resultBuffer[index] = key.toByte()
                if (next == size) {
                    break
                }
                key += -array[cursor]
                cursor++
                index = next
            }
            // ISO-8859-1 maps each byte to exactly one char, so the string length always equals
            // size.
            val result = String(resultBuffer, Charsets.ISO_8859_1)

            return result
        }
    }

}
