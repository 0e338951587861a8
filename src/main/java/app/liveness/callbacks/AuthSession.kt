/*
 * Holds the server address plus either username/password credentials or token data, with Gson
 * mapping each property to a snake_case JSON key. The companion Factory is the construction path:
 * the public methods build credential sessions, and the internal one builds token sessions from a
 * StatusChanged. The refresh token and expiry are private, so only code inside this class can read
 * them.
 */
package app.liveness.callbacks

import com.google.gson.annotations.SerializedName
import com.zenmebex.internal.StatusChanged

/**
 * Information required for the SDK to work with your server.
 */
data class AuthSession(
    /**
     * URL address of your server.
     */
    @SerializedName("base_url") @get:JvmName("getBaseUrl")val baseUrl: String,

    @SerializedName("type") @get:JvmName("getType") val type: AuthType,
    @SerializedName("username") @get:JvmName("getUsername") val username: String? = null,
    @SerializedName("access_token") @get:JvmName("getAccessToken") val accessToken: String? = null,
    @SerializedName("refresh_token") private val refreshToken: String? = null,
    @SerializedName("expire_date") private val expiredAt: Long? = null,
    @SerializedName("password") @get:JvmName("getPassword") val password: String? = null,
    @SerializedName("ssl_pins") @get:JvmName("getSslPins") val sslPins: List<Token> = emptyList()
) {

    companion object Factory {
        @JvmStatic
        fun create(baseUrl: String, username: String, password: String): AuthSession {
            // Delegates with the default empty pin list, so sessions from create never carry SSL
            // pins.
            return createWithSslPins(baseUrl, username, password)
        }

        fun createWithSslPins(baseUrl: String, username: String, password: String, sslPins: List<Token> = emptyList()): AuthSession {
            // Credential sessions leave accessToken, refreshToken and expiredAt null.
            return AuthSession(baseUrl = baseUrl, type = AuthType.CREDENTIALS, username = username, password = password, sslPins = sslPins)
        }

        internal fun createFromStatus(baseUrl: String, processStatus: StatusChanged, sslPins: List<Token>): AuthSession {
            // Copies analyses, mediaSet and mediaSetId into the access token, refresh token and
            // expiry; username stays null.
            return AuthSession(baseUrl = baseUrl, type = AuthType.TOKENS, accessToken = processStatus.analyses, refreshToken = processStatus.mediaSet, expiredAt = processStatus.mediaSetId, password = null, sslPins = sslPins)
        }
    }
}
