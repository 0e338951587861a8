/*
 * Computes a public key pin in the form OkHttp's CertificatePinner accepts. It reads a bundled
 * certificate asset, hashes the certificate's encoded public key with SHA-256 and prefixes the
 * Base64 digest with "sha256/". Any failure is printed and leaves the empty string as the result.
 * The stream is closed in the finally block either way.
 */
package app.util;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificatePin {

    public static String getPublicKeyPin(Context context) {
        InputStream is = null;
        String pin = "";
        try {
            is = context.getAssets().open("bni.cer");
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(is);
            byte[] publicKeyBytes = cert.getPublicKey().getEncoded();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] publicKeyDigest = md.digest(publicKeyBytes);
            pin = "sha256/" + new String(Base64.encode(publicKeyDigest, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return pin;
    }
}
