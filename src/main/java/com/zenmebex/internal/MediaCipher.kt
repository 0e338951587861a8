/*
 * Encrypts a byte array with AES in CBC mode with PKCS5 padding, using a Base64 key and an IV from
 * the caller. transform builds the key and IV specs, and runCipher creates a fresh Cipher, so
 * calls share no state.
 */
package com.zenmebex.internal

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object MediaCipher {
    /**
     * Every call reaches runCipher with ENCRYPT_MODE. The key text is decoded with Base64 DEFAULT,
     * and CBC mode needs a 16-byte IV.
     */
    @JvmStatic
    fun transform(mediaTag: OzMediaTag, key: String, algorithm: String, iv: ByteArray, data: ByteArray): ByteArray = transformWithSpecs(
        mediaTag = mediaTag,
        skeySpec = SecretKeySpec(Base64.decode(key, Base64.DEFAULT), algorithm),
        ivParameterSpec = IvParameterSpec(iv),
        data = data
    )

    private fun transformWithSpecs(
        mediaTag: OzMediaTag,
        skeySpec: SecretKeySpec,
        ivParameterSpec: IvParameterSpec,
        data: ByteArray
    ): ByteArray = runCipher(mediaTag, skeySpec, ivParameterSpec, data, Cipher.ENCRYPT_MODE)

    private fun runCipher(
        mediaTag: OzMediaTag,
        skeySpec: SecretKeySpec,
        ivParameterSpec: IvParameterSpec,
        data: ByteArray,
        mode: Int
    ): ByteArray {
        val cipher = Cipher.getInstance(mediaTag.cipherTransformation)
        cipher.init(mode, skeySpec, ivParameterSpec)
        // PKCS5 padding always adds 1 to 16 bytes, so 20 input bytes give 32 output bytes, and 16
        // input bytes also give 32.
        return cipher.doFinal(data)
    }
}

/** How MediaCipher enciphers a payload: the cipher transformation it runs. */
enum class OzMediaTag(val cipherTransformation: String) {
    DEFAULT("AES/CBC/PKCS5Padding")
}
