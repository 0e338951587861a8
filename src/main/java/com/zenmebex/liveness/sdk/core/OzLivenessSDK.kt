/*
 * Keeps the SDK's shared state in one object. l reads the app's licence resources, checks each in
 * turn and stores the outcome in sdkCore, which checkLicense and uiSettings read later. o signs in
 * to the liveness server off the main thread and stores the new session and client. c, actionsOf,
 * resultOf, k and e pack and unpack the capture screen's intents under fixed extra keys. l must
 * run first, because it sets the context that requireContext, getApplicationContext and c need.
 */
package com.zenmebex.liveness.sdk.core

import android.content.Context
import android.content.Intent
import android.util.Base64
import app.crypto.AnalysisError
import app.crypto2.IntKeyString
import app.liveness.callbacks.AuthSession
import app.sdk.core.common.crypto.SoundSettings
import com.zenmebex.internal.ABFlags
import com.zenmebex.internal.AnalysisErrorMapper
import com.zenmebex.internal.ApiServiceFactory
import com.zenmebex.internal.AuthRequest
import com.zenmebex.internal.ClientProvider
import com.zenmebex.internal.ClientType
import com.zenmebex.internal.GsonProvider
import com.zenmebex.internal.LivenessActivity
import com.zenmebex.internal.SdkLogger
import com.zenmebex.internal.SetMediaSetErrorHandler
import com.zenmebex.internal.SignedPayload
import com.zenmebex.internal.StatusChanged
import com.zenmebex.internal.getSendOnDeviceFrames
import com.zenmebex.liveness.sdk.core.model.MediaSource
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import library.shared.app.core.network.ConnectionConfig
import license.config.SdkConfig

/**
 * The liveness SDK's entry point: initialisation with the licence (l), the session with the
 * liveness server (o), the capture screen's start intent (c) and its result (k, e), and the state
 * the SDK's parts share.
 */
object OzLivenessSDK {
    /**
     * These keys are shared by the writer and the reader of each extra (c with actionsOf, resultOf
     * with k and e), so changing a key on one side only leaves the other side reading nothing.
     */
    private const val EXTRA_ACTIONS = "com.zenmebex.liveness.sdk.actions"
    private const val EXTRA_MEDIA = "com.zenmebex.liveness.sdk.media"
    private const val EXTRA_ERROR = "com.zenmebex.liveness.sdk.error"

    /**
     * The licence's signing keys that the SDK trusts. The SDK's own keys are not in this build,
     * so no licence envelope is trusted.
     */
    private val trustedLicenseKeys = emptySet<String>()

    /**
     * l sets this to the application context rather than the context passed in, so an activity
     * handed to l is not held here.
     */
    private var context: Context? = null

    /** The outcome of initialisation: the checked licence, or why it was refused; null before. */
    @Volatile
    var sdkCore: Result<SdkConfig>? = null
        private set

    /** The open session with the liveness server. */
    @Volatile
    var session: AuthSession? = null
        private set

    /**
     * The SupervisorJob keeps one failing launch from cancelling the others. Every launch runs on
     * the main thread unless it switches, as o does for its network call. The job's live children
     * are the SDK's pending background work.
     */
    val sdkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The settings are created on the first read, which may come through holder.current(), and
     * that same instance is returned afterwards.
     */
    val config: LivenessSettings by lazy { LivenessSettings() }

    /** Where the SDK's parts read the settings in force ([config]). */
    object holder {
        @JvmStatic
        fun current(): LivenessSettings = config
    }

    /** The running capture's controller, which lets go of it when it is released. */
    @Volatile
    var controllerRef: WeakReference<Cancellable>? = null

    /** The SDK's mode: nothing in this build selects the lite one. */
    object Mode {
        @JvmStatic
        fun isLite(): Boolean = false
    }

    /** What the capture screen shows, as the licence's features and configs allow it. */
    class UiSettings internal constructor(private val license: SdkConfig?) {
        fun isVersionVisible(): Boolean = license?.features?.versionOnScreen == true

        fun isLogoVisible(): Boolean = license?.features?.watermark == true

        fun isCustomLogoEnabled(): Boolean = license?.configs?.customLogo == true
    }

    /**
     * A new UiSettings is built from sdkCore on each call, so before l runs, or after a refused
     * licence, every check answers false.
     */
    @JvmStatic
    fun uiSettings(): UiSettings = UiSettings(sdkCore?.getOrNull())

    @JvmStatic
    fun getContext(): Context? = context

    @JvmStatic
    fun requireContext(): Context = context ?: throw IllegalStateException("OzLivenessSDK is not initialised")

    @JvmStatic
    fun getApplicationContext(): Context = requireContext().applicationContext

    /**
     * Initialises the SDK with the first licence of [licenseSources] that passes its checks. A
     * refusal is logged, handed to [listener] and kept: the capture screen and the analyses stop
     * behind it.
     */
    @JvmStatic
    fun l(context: Context, licenseSources: List<IntKeyString>, listener: ResultCallback<SdkConfig>?) {
        // The context is stored before the licence is checked, so it is set even when the licence
        // is refused.
        this.context = context.applicationContext
        // Any throw from loadLicense is rewrapped as an AnalysisError whose message starts with
        // "licence refused". Every failure in core is therefore an AnalysisError, which is why the
        // cast in onFailure holds.
        val core = runCatching { loadLicense(context, licenseSources) }
            .recoverCatching { throw AnalysisError("licence refused: ${it.message ?: it}", it) }
        // The outcome is kept even on failure, so checkLicense later rethrows the same refusal.
        sdkCore = core
        core.onSuccess { listener?.onSuccess(it) }.onFailure {
            SdkLogger.log("OzLivenessSDK", "${it.message}")
            listener?.onError(it as AnalysisError)
        }
    }

    /** Throws the licence's refusal, or that the SDK is not initialised. */
    @JvmStatic
    fun checkLicense(): SdkConfig = (sdkCore ?: throw AnalysisError("OzLivenessSDK is not initialised")).getOrThrow()

    /**
     * Sources are tried in list order and the first licence that passes is returned. Each refusal
     * replaces the previous one, so with two failing sources the second one's error is thrown, and
     * an empty list throws the "no licence source" refusal. Resources are read outside the try, so
     * a missing resource ends the loop at once.
     */
    private fun loadLicense(context: Context, sources: List<IntKeyString>): SdkConfig {
        var refusal: Throwable = SoundSettings("no licence source")
        for (source in sources) {
            // The resource's entry name is used only to label the refusal messages.
            val label = context.resources.getResourceEntryName(source.resId)
            val text = context.resources.openRawResource(source.resId).use { String(it.readBytes()) }
            try {
                return checkLicense(text, label, context.packageName)
            } catch (e: Exception) {
                refusal = e
            }
        }
        throw refusal
    }

    /**
     * The checks run in a fixed order: blank text, a JSON signed envelope, a trusted signing key,
     * then the signature over the Base64 payload. Only after all of them pass is the payload
     * decoded and parsed as SdkConfig.
     */
    private fun checkLicense(text: String, label: String, applicationId: String): SdkConfig {
        if (text.isBlank()) throw SoundSettings("the licence $label is empty")
        // A JSON parse failure and a null parse result both end as "not a signed licence".
        val envelope = runCatching { GsonProvider.getGson().fromJson(text, SignedPayload::class.java) }.getOrNull()
            ?: throw SoundSettings("the licence $label is not a signed licence")
        val payload = envelope.payloadBase64()
        // The key is checked against the trusted set before the signature, so with an empty set
        // every envelope stops here.
        if (envelope.encPublicKey() !in trustedLicenseKeys) throw SoundSettings("the licence $label is signed with a key the SDK does not trust")
        // The decoder reference lets the check turn the Base64 key, signature and payload into
        // bytes. A false result refuses the licence as wrongly signed.
        if (!ABFlags().setMediaSet(payload, envelope.encPublicKey(), envelope.signature(), getSendOnDeviceFrames::getMediaSet)) {
            throw SoundSettings("the licence $label has a wrong signature")
        }
        val config = GsonProvider.getGson().fromJson(String(Base64.decode(payload, Base64.DEFAULT)), SdkConfig::class.java)
        // The return value of this call is unused. Only a throw from it refuses the licence, and
        // loadLicense then records that throw as the refusal.
        ABFlags().setMediaSet(config, applicationId, label, null)
        return config
    }

    /**
     * Opens a session with the liveness server of [session] (its base URL): signs in with its
     * login and password and hands the access token to [callback].
     */
    @JvmStatic
    fun o(session: AuthSession, callback: ResultCallback<String>?) {
        // The sign-in runs on the IO dispatcher, while both outcomes are handled back on the main
        // thread. A failure goes to SetMediaSetErrorHandler, together with the callback and
        // AnalysisErrorMapper, rather than straight to onError.
        sdkScope.launch {
            runCatching { withContext(Dispatchers.IO) { signIn(session) } }
                .onSuccess { callback?.onSuccess(it.accessToken) }
                .onFailure { SetMediaSetErrorHandler(callback, it, AnalysisErrorMapper)(this) }
        }
    }

    /**
     * session and ClientProvider.client change only after authorize returns, so a failed sign-in
     * leaves the previous session and client in place.
     */
    private suspend fun signIn(session: AuthSession): AuthSession {
        val service = ApiServiceFactory.createService(ConnectionConfig(session.baseUrl, session.sslPins), ClientType.PRIMARY)
        val signedIn = service.authorize(AuthRequest(session.username, session.password))
        // The expiry date is converted to a Long when present; a missing date stays null.
        val tokens = StatusChanged(signedIn.accessToken, signedIn.expireToken, signedIn.expireDate?.toLong())
        return AuthSession.createFromStatus(session.baseUrl, tokens, session.sslPins).also {
            this.session = it
            ClientProvider.client = service
        }
    }

    /** The intent that starts the capture screen for [actions]. */
    @JvmStatic
    fun c(actions: List<OzAction>): Intent = Intent(requireContext(), LivenessActivity::class.java)
        .putStringArrayListExtra(EXTRA_ACTIONS, ArrayList(actions.map { it.name }))

    /** The actions a capture screen's start intent asks for. */
    @JvmStatic
    fun actionsOf(intent: Intent): List<OzAction> = intent.getStringArrayListExtra(EXTRA_ACTIONS).orEmpty().map { OzAction.valueOf(it) }

    /** The result intent of a capture screen that finished with [mediaSources] or [error]. */
    @JvmStatic
    fun resultOf(mediaSources: List<MediaSource>?, error: String?): Intent = Intent()
        .putParcelableArrayListExtra(EXTRA_MEDIA, mediaSources?.let { ArrayList(it) })
        .putExtra(EXTRA_ERROR, error)

    /** The media a capture screen handed back. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun k(data: Intent): List<MediaSource>? = data.getParcelableArrayListExtra(EXTRA_MEDIA)

    /** The error a capture screen finished with. */
    @JvmStatic
    fun e(data: Intent?): String? = data?.getStringExtra(EXTRA_ERROR)
}
