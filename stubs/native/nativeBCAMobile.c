/*
 * Stand-in for libnativeBCAMobile, the card vendor's native library, which is not available. The
 * pom builds it with gcc; TopupBCAModule loads it with System.loadLibrary("nativeBCAMobile").
 * It exports TopupBCAModule's twelve native methods and answers from their inputs, from its own
 * state (terminal config, open session, top-up request waiting for step 2) and from the state of
 * the card in the field, which it reaches with ISO 7816 commands through the NFC card stand-in
 * (stubs.card.FlazzCard.transceive). Answers use the formats the callers parse: "false" on
 * failure; a balance read is "<card number>,<counter>,<balance>"; step results start with the
 * 4-character status "0000"; top-up step 2 gives "<true|false>,<acknowledge data>".
 * Rules of the stand-in: the config is TID (8 characters) + MID (padded to 15) + ","; session 2
 * and top-up 2 take the server's answer only when it starts with the session's card number;
 * top-up 1 needs session 2; the card refuses a credit that takes it past its maximum balance.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FN(name) Java_com_zenmevo_sdk_prepaid_mobile_module_bca_TopupBCAModule_##name

static const unsigned char SELECT[] = {0x00, 0xA4, 0x04, 0x00, 0x06, 0xF0, 'P', 'U', 'R', 'S', 'E'};
static const unsigned char READ[] = {0x00, 0xB0, 0x00, 0x00, 0x0E};

static char tid[9], mid[16], card[17];
static int configured, session1, session2;
static long pending;

/* Sends cmd to the card; returns the data length before the status word (*sw), -1 if none answers. */
static int transceive(JNIEnv *env, const unsigned char *cmd, int len, unsigned char *resp, int max, int *sw) {
    jclass cls = (*env)->FindClass(env, "stubs/card/FlazzCard");
    jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, "transceive", "([B)[B") : NULL;
    if (!m) { (*env)->ExceptionClear(env); return -1; }
    jbyteArray in = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, in, 0, len, (const jbyte *) cmd);
    jbyteArray out = (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, in);
    if ((*env)->ExceptionCheck(env) || !out) { (*env)->ExceptionClear(env); return -1; }
    int n = (*env)->GetArrayLength(env, out);
    unsigned char buf[64];
    if (n < 2 || n - 2 > max || n > (int) sizeof buf) return -1;
    (*env)->GetByteArrayRegion(env, out, 0, n, (jbyte *) buf);
    memcpy(resp, buf, n - 2);
    *sw = buf[n - 2] << 8 | buf[n - 1];
    return n - 2;
}

static int selectApp(JNIEnv *env) {
    unsigned char r[1]; int sw;
    return transceive(env, SELECT, sizeof SELECT, r, 0, &sw) == 0 && sw == 0x9000;
}

/* Selects the purse and reads card number (8 BCD bytes), balance (4) and counter (2). */
static int readCard(JNIEnv *env, char *number, long *balance, int *counter) {
    unsigned char r[14]; int sw;
    if (!selectApp(env) || transceive(env, READ, sizeof READ, r, sizeof r, &sw) != 14 || sw != 0x9000) return 0;
    for (int i = 0; i < 8; i++) sprintf(number + 2 * i, "%02X", r[i]);
    *balance = (long) r[8] << 24 | r[9] << 16 | r[10] << 8 | r[11];
    *counter = r[12] << 8 | r[13];
    return 1;
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

#define ARG(j, c) const char *c = (*env)->GetStringUTFChars(env, j, NULL)
#define FREE(j, c) (*env)->ReleaseStringUTFChars(env, j, c)

JNIEXPORT void JNICALL FN(initialBCANativeMobile)(JNIEnv *env, jobject self) {
    configured = session1 = session2 = 0;
    pending = 0;
    card[0] = 0;
}

JNIEXPORT jstring JNICALL FN(getVersionLibNativeMobile)(JNIEnv *env, jobject self) {
    return str(env, "stand-in 1.0");
}

JNIEXPORT jstring JNICALL FN(isInitilizedMobile)(JNIEnv *env, jobject self) {
    return str(env, configured ? "true" : "false");
}

JNIEXPORT jstring JNICALL FN(setConfigNativeMobile)(JNIEnv *env, jobject self, jstring config) {
    ARG(config, c);
    configured = strlen(c) == 24 && c[23] == ',';
    if (configured) {
        memcpy(tid, c, 8); tid[8] = 0;
        memcpy(mid, c + 8, 15); mid[15] = 0;
    }
    FREE(config, c);
    return str(env, configured ? "true" : "false");
}

JNIEXPORT jstring JNICALL FN(getConfigNativeMobile)(JNIEnv *env, jobject self) {
    char out[32];
    snprintf(out, sizeof out, "%s,%s", tid, mid);
    return str(env, configured ? out : "false");
}

JNIEXPORT jstring JNICALL FN(BCAIsMyCardMobile)(JNIEnv *env, jobject self) {
    return str(env, selectApp(env) ? "true" : "false");
}

JNIEXPORT jstring JNICALL FN(getBalanceMobile)(JNIEnv *env, jobject self) {
    char number[17], out[64]; long balance; int counter;
    if (!configured || !readCard(env, number, &balance, &counter)) return str(env, "false");
    snprintf(out, sizeof out, "%s,%d,%ld", number, counter, balance);
    return str(env, out);
}

JNIEXPORT jstring JNICALL FN(setSession1Mobile)(JNIEnv *env, jobject self, jstring transactionId, jstring atd, jstring datetime) {
    char number[17], out[256]; long balance; int counter;
    if (!configured || !readCard(env, number, &balance, &counter)) return str(env, "false");
    ARG(datetime, dt);
    snprintf(out, sizeof out, "0000%s%08lX%04X%s%s", number, balance, counter, tid, dt);
    FREE(datetime, dt);
    strcpy(card, number);
    session1 = 1;
    session2 = 0;
    return str(env, out);
}

JNIEXPORT jstring JNICALL FN(setSession2Mobile)(JNIEnv *env, jobject self, jstring dataSession1) {
    char out[64];
    ARG(dataSession1, p);
    session2 = session1 && strncmp(p, card, 16) == 0;
    FREE(dataSession1, p);
    snprintf(out, sizeof out, "0000%s%s", card, tid);
    return str(env, session2 ? out : "false");
}

JNIEXPORT jstring JNICALL FN(setTopup1Mobile)(JNIEnv *env, jobject self, jstring transactionId, jstring atd, jstring datetime,
                                             jstring accessCardNumber, jstring accessCode, jlong amount) {
    char out[256];
    if (!session2 || amount <= 0) return str(env, "false");
    ARG(transactionId, tx);
    ARG(datetime, dt);
    snprintf(out, sizeof out, "0000%s%08lX%s%s", card, (long) amount, dt, tx);
    FREE(transactionId, tx);
    FREE(datetime, dt);
    pending = amount;
    return str(env, out);
}

JNIEXPORT jstring JNICALL FN(setTopu2Mobile)(JNIEnv *env, jobject self, jstring dataTopup1) {
    char out[64];
    unsigned char r[6]; int sw = 0x6985;
    ARG(dataTopup1, p);
    int approved = pending > 0 && strncmp(p, card, 16) == 0;
    FREE(dataTopup1, p);
    if (approved && selectApp(env)) {
        unsigned char credit[] = {0x80, 0x52, 0x00, 0x00, 0x04,
                                  pending >> 24, pending >> 16, pending >> 8, pending};
        if (transceive(env, credit, sizeof credit, r, sizeof r, &sw) < 0) sw = 0x6F00;
    }
    pending = 0;
    if (sw == 0x9000) {
        snprintf(out, sizeof out, "true,0000%s%02X%02X%02X%02X%02X%02X", card, r[0], r[1], r[2], r[3], r[4], r[5]);
    } else {
        snprintf(out, sizeof out, "false,%04X%s", sw, card);
    }
    return str(env, out);
}

JNIEXPORT jstring JNICALL FN(setReversalMobile)(JNIEnv *env, jobject self, jstring transactionId, jstring atd) {
    char number[17], out[256]; long balance; int counter;
    if (!configured || !readCard(env, number, &balance, &counter)) return str(env, "false");
    ARG(transactionId, tx);
    snprintf(out, sizeof out, "0000%s%08lX%04X%s", number, balance, counter, tx);
    FREE(transactionId, tx);
    return str(env, out);
}
