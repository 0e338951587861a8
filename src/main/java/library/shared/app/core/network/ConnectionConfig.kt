/*
 * Holds a server's base URL and certificate pins unchanged; OzLivenessSDK's sign-in builds one
 * from the session's URL and pins.
 */
package library.shared.app.core.network

import app.liveness.callbacks.Token

/** Where a client of the SDK connects: the server's base URL and its certificate pins. */
class ConnectionConfig(private val baseUrl: String, private val certificatePins: List<Token>) {
    fun getBaseUrl(): String = baseUrl

    fun getCertificatePins(): List<Token> = certificatePins
}
