package app.core;

import android.os.Bundle;

import app.model.Credential;
import app.util.CryptoUtils;

/**
 * Internal validator to check if a credential is valid.
 */
class CredentialValidator {

    /**
     * Every payload field in validateSignature passes through this normalization before signing.
     */
    public static String normalize(String value) {
        return CryptoUtils.normalize(value);
    }

    /**
     * Validates that the Credential contains all required fields.
     *
     * @param credential configured credential object
     * @return Bundle - {"code":"00" (success) or "01", "msg":result}
     */
    public static Bundle validateCredential(Credential credential) {
        // The code starts as "01" so every early branch reports failure. Only the final branch
        // switches it to "00".
        Bundle result = new Bundle();
        result.putString("code", "01");   // for default assume errors
        // Checks run in a fixed order and stop at the first missing field, so msg names one field
        // only. Empty strings count as missing.
        if (credential == null) {
            result.putString("msg", "configuration must be set");
        } else if (credential.getMid() == null || credential.getMid().isEmpty()) {
            result.putString("msg", "configuration MID must be set");
        } else if (credential.getTid() == null || credential.getTid().isEmpty()) {
            result.putString("msg", "configuration TID must be set");
        } else if (credential.getAccessCard() == null || credential.getAccessCard().isEmpty()) {
            result.putString("msg", "configuration access card must be set");
        } else if (credential.getAccessCardCode() == null || credential.getAccessCardCode().isEmpty()) {
            result.putString("msg", "configuration access card code must be set");
        } else if (credential.getAtd() == null || credential.getAtd().isEmpty()) {
            result.putString("msg", "configuration ATD must be set");
        } else {
            result.putString("code", "00");
            result.putString("msg", "credential valid");
        }
        return result;
    }

    /**
     * Validates the signature of the Credential against the one computed with the secret key.
     *
     * @param credential credential object
     * @param secretKey key used to compute the expected signature
     * @param signature signature to verify
     * @return Bundle - {"code":"00" (success) or "01", "msg":result}
     */
    public static Bundle validateSignature(Credential credential, String secretKey, String signature) {
        Bundle result = new Bundle();
        result.putString("code", "01");   // for default assume errors
        // The credential must be non-null, because its getters are called without a null check.
        if (secretKey == null || secretKey.isEmpty()) {
            result.putString("msg", "secret key is required");
        } else if (signature == null || signature.isEmpty()) {
            result.putString("msg", "signature is required");
        } else {
            // Fields are joined with ":" in the order MID, TID, ATD, access card, access card
            // code. For example, normalized values "M1", "T1", "A", "C", "9" give "M1:T1:A:C:9".
            String payload = normalize(credential.getMid())         + ":" +
                             normalize(credential.getTid())         + ":" +
                             normalize(credential.getAtd())         + ":" +
                             normalize(credential.getAccessCard())  + ":" +
                             normalize(credential.getAccessCardCode());

            // Whitespace is stripped only from the computed value, so the given signature must
            // itself contain no whitespace to match.
            String signatureTest = CryptoUtils.sign(secretKey,
                                                          payload).replaceAll("\\s", "");
            if (signatureTest.equals(signature)) {
                result.putString("code", "00");
                // On success msg is empty, unlike the "credential valid" text from
                // validateCredential.
                result.putString("msg", "");
            } else {
                result.putString("code", "01");
                result.putString("msg", "invalid signature");
            }
        }

        return result;
    }
}
