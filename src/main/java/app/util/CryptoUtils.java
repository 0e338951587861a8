/*
 * Both helpers are static and hold no state. Each sign call builds a fresh Mac, so calls never
 * share one.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Credential values are normalized before they are signed or handed to the card library; the
 * signature is HMAC-SHA256 keyed with the secret key, in Base64.
 */
public class CryptoUtils {

    public static String normalize(String value) {
        // trim removes only leading and trailing characters up to the space, so "  1234 " gives
        // "1234". A null value throws NullPointerException.
        return value.trim();
    }

    public static String sign(String secretKey, String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Checked failures, such as a missing algorithm or an invalid key, are rethrown
            // unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
