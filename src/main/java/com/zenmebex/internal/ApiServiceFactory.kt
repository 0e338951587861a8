/*
 * Builds Retrofit services on OkHttp clients that share one setup: two header interceptors, one
 * timeout for connect, read and write, an SSL failure event listener, an optional pinning hostname
 * verifier and, on API 24 and below, a socket factory that trusts a bundled certificate next to
 * the system ones. createService and createInit go straight through createClientBuilder.
 * createStatusAwareService first builds a plain service and hands it to a StatusInterceptor on a
 * second client. Algorithm names, aliases and log codes come from two runtime ciphers whose steps
 * are static methods found by reflection and cached by integer key in ReflectionCache.
 */
package com.zenmebex.internal

import android.content.Context
import android.graphics.PointF
import android.os.Build
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import app.liveness.callbacks.Token
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import library.shared.app.core.network.ConnectionConfig
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.internal.tls.CertificateChainCleaner
import okhttp3.tls.HandshakeCertificates
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.text.Charsets

/**
 * Holds no per-call state apart from the lazy chain cleaner and the shared method cache, so each
 * call builds a new client.
 */
object ApiServiceFactory {
    // Seed data for the names of the reflectively resolved cipher steps
    private val methodNameBytes = byteArrayOf()
    /**
     * Used only masked: 90 and 0x2c gives 8, and 90 and 0x2f gives 10, the offsets passed to
     * decodeMethodName.
     */
    private const val METHOD_NAME_SEED = 90

    // Key material of the string ciphers
    private val cipherKeys = intArrayOf()
    /**
     * Only the low 16 bits of each key xor 0x148be4801be7b593L survive toInt().toChar(), so the
     * round constant is the key xor 0xb593.
     */
    private const val FIRST_ROUND_KEY = '\u7fb7'
    private const val FIRST_ROUND_SALT = '\uaf8e'
    private const val SECOND_ROUND_KEY = '\u7ccd'
    private const val SECOND_ROUND_SALT = '\u6a3a'

    /**
     * The primitive int class is needed so that getMethod matches parameters declared as int
     * rather than Integer.
     */
    private val INT_TYPE: Class<*> = Int::class.javaPrimitiveType!!
    private val OBJECT_TYPE: Class<*> = Any::class.java

    /**
     * Built from the platform-trusted certificates on first use, then shared by every
     * PinningHostnameVerifier this object creates.
     */
    private val tokenLazy by lazy { CertificateChainCleaner.get(HandshakeCertificates.Builder().addPlatformTrustedCertificates().build().trustManager) }

    /**
     * Returns the builder rather than a client so callers can still add interceptors before build,
     * as createStatusAwareService does.
     */
    private fun createClientBuilder(
        baseUrl: String,
        sslPins: List<Token>,
        timeoutSeconds: Long = 90L,
        mediaSet: SdkLogger = SdkLogger,
        poPin: ClientType? = null,
        forceTrustAll: Boolean = false
    ): OkHttpClient.Builder {

        // Application interceptors run in the order added, so RequestHeadersInterceptor runs
        // before HeadersInterceptor, and any interceptor added later runs after both.
        val clientBuilder = OkHttpClient.Builder()
            .addInterceptor(
                RequestHeadersInterceptor(
                    OzLivenessSDK.getContext()
                )
            )
            .addInterceptor(HeadersInterceptor())
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .eventListener(SslFailureEventListener())

        // With an empty pin list, as createInit always passes, no custom hostname verifier is set
        // and nothing is logged.
        if (sslPins.isNotEmpty()) {
            val pinValidator = PinningHostnameVerifier(sslPins, tokenLazy)
            clientBuilder.hostnameVerifier(pinValidator)
            // Logging needs both flags; createService never passes forceTrustAll, so only
            // createStatusAwareService can reach this.
            if (forceTrustAll && poPin != null) {
                // For any platform value below 65536 the right shift by 16 yields 0, so the length
                // passed here is 7.
                val code = if (sslPins.isEmpty()) {
                    decryptBlocks(intArrayOf(), TextUtils.indexOf("", '0') + 8)
                } else if (pinValidator.trustedHashes.isEmpty()) {
                    decryptBlocks(intArrayOf(), (ViewConfiguration.getDoubleTapTimeout() shr 16) + 7)
                } else {
                    decryptCharPairs("", (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 7)
                }
                // The when covers both ClientType cases, so apiMethod is always assigned;
                // MeasureSpec.makeMeasureSpec(0, 0) is 0, so the secondary length is 9.
                val apiMethod = when (poPin) {
                    ClientType.PRIMARY -> decryptCharPairs("", 3 - KeyEvent.keyCodeFromString(""))
                    ClientType.SECONDARY -> decryptCharPairs("", 9 - View.MeasureSpec.makeMeasureSpec(0, 0))
                }
                // Both strings are interned before they go into the SSL_PINNING event, together
                // with the base URL.
                SdkLogger.log(
                    LogEvent.Type.SSL_PINNING,
                    LogEvent.Data(code = code.intern(), url = baseUrl, apiMethod = apiMethod.intern())
                )
            }
        }

        // On Android 7.0 and lower the bundled certificate is trusted in addition to the system ones
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            // The returned factory's key store holds the bundled certificate plus every issuer the
            // default trust manager accepts.
            val tm = createTrustManagerFactory(OzLivenessSDK.getApplicationContext())

            // As above, the shift gives 0 for durations below 65536, so the protocol name is 3
            // characters long.
            val sslContext: SSLContext = SSLContext.getInstance(
                decryptCharPairs("", (ViewConfiguration.getPressedStateDuration() shr 16) + 3).intern()
            )
            // Null key managers mean no client certificate is offered; a null SecureRandom selects
            // the default source.
            sslContext.init(null, tm.getTrustManagers(), null)

            val sslSocketFactory = sslContext.socketFactory
            // OkHttp needs the trust manager next to the socket factory; the cast throws
            // ClassCastException if the first manager is not X509.
            clientBuilder.sslSocketFactory(sslSocketFactory, tm.getTrustManagers()[0] as X509TrustManager)
        }
        return clientBuilder
    }

    /**
     * Reads the raw certificate resource as UTF-8 text and turns it back into bytes for
     * CertificateFactory. A positive elapsed CPU time makes longSign return 1, so the type name
     * has length 5.
     */
    private fun createTrustManagerFactory(context: Context): TrustManagerFactory {
        // Load cert
        val inputStream = context.resources.openRawResource(R.raw.certificate)
        val certificateText = InputStreamReader(inputStream, Charsets.UTF_8).readText()
        val certificateFactory = CertificateFactory.getInstance(
            decryptBlocks(intArrayOf(), 6 - longSign(android.os.Process.getElapsedCpuTime())).intern()
        )
        val certificate = certificateFactory.generateCertificate(
            ByteArrayInputStream(certificateText.toByteArray(StandardCharsets.UTF_8))
        )
        // Create KeyStore, add our trusted cert
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // A key store must be loaded before setCertificateEntry; loading with nulls creates an
        // empty store.
        keyStore.load(null, null)
        // A positive uptime makes longSign return 1, so the alias length is 9.
        keyStore.setCertificateEntry(
            decryptCharPairs("", longSign(SystemClock.uptimeMillis()) + 8).intern(),
            certificate
        )
        // We need system trusted certs too
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Initialising with a null store uses the system default trust anchors; this factory is
        // only read for its accepted issuers.
        tmf.init(null as KeyStore?)
        val trustManagers = tmf.getTrustManagers()
        val trustManager = trustManagers[0] as X509TrustManager
        val systemTrustedCerts = trustManager.getAcceptedIssuers()
        // System issuers are stored under the aliases "0", "1" and so on, in array order.
        for (i in systemTrustedCerts.indices) keyStore.setCertificateEntry(i.toString(), systemTrustedCerts[i])

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // The final factory trusts exactly the entries placed in keyStore.
        trustManagerFactory.init(keyStore)
        return trustManagerFactory
    }

    /**
     * Uses the defaults of 90-second timeouts and no forceTrustAll.
     */
    fun createService(config: ConnectionConfig, clientType: ClientType): ApiService {
        return Retrofit.Builder()
            .baseUrl(config.getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGson()))
            .client(createClientBuilder(config.getBaseUrl(), config.getCertificatePins(), poPin = clientType).build())
            .build()
            .create(ApiService::class.java)
    }

    fun createStatusAwareService(
        config: ConnectionConfig,
        listener: StatusChangeListener,
        clientType: ClientType,
        forceTrustAll: Boolean
    ): ApiService {
        // The inner service has the same configuration but no StatusInterceptor, so calls made
        // through it do not pass through the status interceptor again.
        val service = createService(config, clientType)
        val builder = Retrofit.Builder()
            .baseUrl(config.getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGson()))
        val clientBuilder = createClientBuilder(
            config.getBaseUrl(),
            config.getCertificatePins(),
            poPin = clientType,
            forceTrustAll = forceTrustAll
        )
        // Added last, StatusInterceptor runs after both header interceptors.
        return builder.client(clientBuilder.addInterceptor(StatusInterceptor(service, listener)).build())
            .build()
            .create(ApiService::class.java)
    }

    fun createInit(baseUrl: String): InitService {
        // 20-second timeouts and no pins, so no pinning verifier; on API 24 and below the bundled
        // certificate is still trusted.
        val client = createClientBuilder(baseUrl, emptyList(), 20L).build()
        val adapter = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGson()))
            .client(client).build()
        return adapter.create(InitService::class.java)
    }

    // Decrypts a string packed as int pairs; the cipher steps run through reflectively resolved methods
    private fun decryptBlocks(data: IntArray, length: Int): String {
        val state = CipherState()
        val block = CharArray(4)
        // Each block reads two ints and writes four chars at index * 2, so output only tiles
        // without gaps if the advance call moves index by 2; for index 2 it reads data[2] and
        // data[3] and writes output[4] to output[7].
        val output = CharArray(data.size * 2)

        val firstPass = IntArray(cipherKeys.size)
        for (i in cipherKeys.indices) {
            firstPass[i] = invokeCached(
                -132022066,
                {
                    ReflectionCache.loadClass(
                        floatSign(PointF.length(0.0f, 0.0f)).toChar(),
                        (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 48,
                        2202 - (ViewConfiguration.getScrollBarSize() shr 8)
                    ) as Class<*>
                },
                { decodeMethodName(9, 0, 0) },
                arrayOf(INT_TYPE),
                cipherKeys[i]
            ) as Int
        }
        val keyCount = firstPass.size
        val keys = IntArray(keyCount)
        val secondPass = IntArray(cipherKeys.size)
        // Both passes call the method cached under the same key; only the second pass is copied
        // into keys, which the rounds read.
        for (i in cipherKeys.indices) {
            secondPass[i] = invokeCached(
                -132022066,
                {
                    val measuredState = View.combineMeasuredStates(0, 0).toChar()
                    val offset = 48 - TextUtils.getOffsetAfter("", 0)
                    ReflectionCache.loadClass(
                        measuredState,
                        offset,
                        2203 - floatSign(ViewConfiguration.getScrollFriction())
                    ) as Class<*>
                },
                { decodeMethodName(9, 0, 0) },
                arrayOf(INT_TYPE),
                cipherKeys[i]
            ) as Int
        }
        System.arraycopy(secondPass, 0, keys, 0, keyCount)

        state.index = 0
        while (state.index < data.size) {
            val index = state.index
            // Splitting each int into high and low 16-bit chars and reassembling them in 231 and
            // 232 restores the same bits: 0x00120034 becomes 0x12 and 0x34, then 0x120034 again.
            block[0] = (data[index] shr 16).toChar()
            block[1] = data[index].toChar()
            block[2] = (data[index + 1] shr 16).toChar()
            block[3] = data[index + 1].toChar()
            state.left = (block[0].code shl 16) + block[1].code
            state.right = (block[2].code shl 16) + block[3].code
            CipherState.prepareKeys(keys)
            // A 16-round Feistel network: left is xored with the round key, mixed and passed to
            // the reflected step, and then the halves swap. keys needs at least 18 entries, since
            // indices 16 and 17 are read below.
            for (round in 0 until 16) {
                state.left = state.left xor keys[round]
                val mixed = CipherState.mix(state.left)
                val result = invokeCached(
                    -598998207,
                    {
                        ReflectionCache.loadClass(
                            ((ViewConfiguration.getTouchSlop() shr 8) + 41401).toChar(),
                            42 - TextUtils.indexOf("", '0', 0, 0),
                            768 - View.MeasureSpec.getMode(0)
                        ) as Class<*>
                    },
                    { decodeMethodName(METHOD_NAME_SEED and 0x2c, 0, 0) },
                    arrayOf(OBJECT_TYPE, INT_TYPE, OBJECT_TYPE, OBJECT_TYPE),
                    state, mixed, state, state
                ) as Int
                state.left = state.right
                state.right = result
            }
            // Undoes the last swap, then xors the halves with the final two keys.
            val left = state.left
            state.left = state.right
            state.right = left xor keys[16]
            state.left = state.left xor keys[17]
            // ushr splits each half into two chars without carrying the sign into the high char.
            block[0] = (state.left ushr 16).toChar()
            block[1] = state.left.toChar()
            block[2] = (state.right ushr 16).toChar()
            block[3] = state.right.toChar()
            CipherState.prepareKeys(keys)
            val outputIndex = state.index * 2
            output[outputIndex] = block[0]
            output[outputIndex + 1] = block[1]
            output[outputIndex + 2] = block[2]
            output[outputIndex + 3] = block[3]
            // Moves the state on to the next block
            invokeCached(
                2060439031,
                {
                    val emptyIndex = TextUtils.indexOf("", "").toChar()
                    val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                    ReflectionCache.loadClass(
                        emptyIndex,
                        45 - floatSign(fraction),
                        2359 - TextUtils.getTrimmedLength("")
                    ) as Class<*>
                },
                { decodeMethodName(METHOD_NAME_SEED and 0x2f, 0, 0) },
                arrayOf(OBJECT_TYPE, OBJECT_TYPE),
                state, state
            )
        }
        // length trims the output and must not exceed data.size * 2.
        return String(output, 0, length)
    }

    // Decrypts a string stored as char pairs with a 16-round cipher whose steps are resolved reflectively
    private fun decryptCharPairs(encoded: String, length: Int): String {
        // Works on two chars at a time and writes them back in place, so encoded needs an even
        // number of chars.
        val chars = encoded.toCharArray()
        val state = CipherState()
        val output = CharArray(chars.size)
        state.index = 0
        val pair = CharArray(2)
        while (state.index < chars.size) {
            val index = state.index
            pair[0] = chars[index]
            pair[1] = chars[index + 1]
            // The round sum starts at 58224 and drops by 40503 after each round: 58224, 17721,
            // -22782 and so on.
            var sum = 58224
            for (round in 0 until 16) {
                val second = pair[1]
                // Round form (v + sum) xor ((v shl 4) + key) with v ushr 5 beside it; the
                // reflected step combines these with the other half and the salt into the new
                // char.
                val firstMix = (pair[0].code + sum) xor ((pair[0].code shl 4) +
                        (FIRST_ROUND_KEY.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                val firstShift = pair[0].code ushr 5
                pair[1] = invokeCached(
                    709207841,
                    {
                        ReflectionCache.loadClass(
                            KeyEvent.normalizeMetaState(0).toChar(),
                            87 - AndroidCharacter.getMirror('0').code,
                            1353 - (ViewConfiguration.getLongPressTimeout() shr 16)
                        ) as Class<*>
                    },
                    { decodeMethodName(0, 0, 0) },
                    arrayOf(INT_TYPE, INT_TYPE, INT_TYPE, INT_TYPE),
                    second.code, firstMix, firstShift, FIRST_ROUND_SALT.code
                ) as Char
                // The second half-round uses the pair[1] just produced, so the two updates must
                // stay in this order.
                val first = pair[0]
                val secondMix = (pair[1].code + sum) xor ((pair[1].code shl 4) +
                        (SECOND_ROUND_KEY.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                val secondShift = pair[1].code ushr 5
                pair[0] = invokeCached(
                    709207841,
                    {
                        val metaState = KeyEvent.normalizeMetaState(0).toChar()
                        ReflectionCache.loadClass(
                            metaState,
                            39 - floatSign(PointF.length(0.0f, 0.0f)),
                            1353 - ExpandableListView.getPackedPositionGroup(0L)
                        ) as Class<*>
                    },
                    { decodeMethodName(0, 0, 0) },
                    arrayOf(INT_TYPE, INT_TYPE, INT_TYPE, INT_TYPE),
                    first.code, secondMix, secondShift, SECOND_ROUND_SALT.code
                ) as Char
                sum -= 40503
            }
            val outputIndex = state.index
            output[outputIndex] = pair[0]
            output[outputIndex + 1] = pair[1]
            // Moves the state on to the next pair
            invokeCached(
                522067635,
                {
                    ReflectionCache.loadClass(
                        ((ViewConfiguration.getScrollBarSize() shr 8) + 15034).toChar(),
                        45 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                        TextUtils.getTrimmedLength("") + 2843
                    ) as Class<*>
                },
                { decodeMethodName(1, 0, 0) },
                arrayOf(OBJECT_TYPE, OBJECT_TYPE),
                state, state
            )
        }
        // length trims the result and must not exceed encoded's length.
        return String(output, 0, length)
    }

    // Builds the name of a reflectively called method from the seed bytes
    private fun decodeMethodName(offset: Int, length: Int, step: Int): String {
        // Delta decoding: the first byte is offset + 104 and each later byte adds the next seed
        // byte. Every call here passes length 0, so size is 1, the loop is skipped and the name is
        // one byte equal to offset + 104.
        var index = 4 - step * 4
        var value = offset + 104
        val size = length * 4 + 1
        val result = ByteArray(size)
        val last = size - 1
        var position = 0
        while (position < last) {
            // toByte keeps the low 8 bits; ISO_8859_1 then maps each byte to one char from 0 to
            // 255.
            result[position] = value.toByte()
            position++
            value += methodNameBytes[index]
            index++
        }
        result[last] = value.toByte()
        return String(result, Charsets.ISO_8859_1)
    }

    // Resolves a static method once, caches it and calls it; failures rethrow their cause
    private fun invokeCached(
        cacheKey: Int,
        loadOwner: () -> Class<*>,
        methodName: () -> String,
        parameterTypes: Array<Class<*>>,
        vararg args: Any?
    ): Any? {
        // The loader and name lambdas run only on a cache miss. Sites sharing a key, such as
        // -132022066 and 709207841, reuse whichever method was cached first.
        try {
            val cache = ReflectionCache.methodCache
            var method = cache[cacheKey]
            if (method == null) {
                val owner = loadOwner()
                method = owner.getMethod(methodName(), *parameterTypes)
                cache[cacheKey] = method
            }
            // The null receiver allows static methods only; args are spread in order to match
            // parameterTypes.
            return (method as Method).invoke(null, *args)
        } catch (e: Throwable) {
            // Rethrows the cause when there is one, so an InvocationTargetException surfaces as
            // the target's own exception; any other throwable with a cause is replaced by that
            // cause too.
            throw e.cause ?: e
        }
    }

    /**
     * NaN is neither greater than nor equal to zero, so it maps to -1; PointF.length(0, 0) is 0
     * and maps to 0.
     */
    private fun floatSign(value: Float): Int = if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1

    private fun longSign(value: Long): Int = if (value < 0L) -1 else if (value == 0L) 0 else 1
}
