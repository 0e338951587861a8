/*
 * Produces the two byte forms a certificate pin check compares: the stored pin decoded from
 * Base64, and a live certificate's public-key SHA-256 computed through okio; readableName exposes
 * a principal's name.
 */
package com.zenmebex.internal

import android.util.Base64
import app.liveness.callbacks.Token
import java.security.Principal
import java.security.cert.X509Certificate
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** The pinned hash of a pin: its Base64 text as bytes. */
internal fun Token.pinHash(): ByteArray = Base64.decode(hash, Base64.DEFAULT)

/** A certificate's pin hash: the SHA-256 of its public key. */
internal fun X509Certificate.pinHash(): ByteString = publicKey.encoded.toByteString().sha256()

internal fun Principal.readableName(): String = name
