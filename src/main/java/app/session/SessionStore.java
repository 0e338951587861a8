/*
 * Holds four process-wide values in static fields: a secret key, a signature, an initialized flag
 * and a terminal id. Every caller sees the last value set. The strings start null and the flag
 * starts false. TapCash.readCard sets three of them before it starts a read.
 */
package app.session;

public class SessionStore {
    private static String secretKey;
    private static String signature;
    private static boolean initialized;
    private static String terminalId;

    public static String getSecretKey() {
        return secretKey;
    }

    public static String getSignature() {
        return signature;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getTerminalId() {
        return terminalId;
    }

    public static void setSecretKey(String secret) {
        secretKey = secret;
    }

    public static void setSignature(String signatureX) {
        signature = signatureX;
    }

    public static void setInitialized(boolean flag) {
        initialized = flag;
    }

    public static void setTerminalId(String tid) {
        terminalId = tid;
    }
}
