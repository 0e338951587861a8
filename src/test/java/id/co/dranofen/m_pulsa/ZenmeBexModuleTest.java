/*
 * Robolectric tests for ZenmeBexModule and for parts of the liveness SDK behind it: licence
 * loading and validation, the module's JS calls, certificate pinning, cropped YUV frame copying
 * and the camera preview view. Module calls go through the React instance manager, then
 * AppStart.settle, so the recorded lines include what the app finishes after the call returns.
 * Without a usable licence, OzLivenessSDK.checkLicense throws AnalysisError whose message is the
 * refusal text, and the module calls that need the SDK are expected to reject with that same text.
 * The SDK's log buffer lives for the whole process and is cleared after each test.
 */
package id.co.dranofen.m_pulsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.util.Base64;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.google.gson.Gson;
import com.zenmebex.internal.ABFlags;
import com.zenmebex.internal.LivenessActivity;
import com.zenmebex.internal.LogBuffer;
import com.zenmebex.internal.PinningHostnameVerifier;
import com.zenmebex.internal.SdkLogger;
import com.zenmebex.internal.YuvFrame;
import com.zenmebex.internal.getSendOnDeviceFrames;
import com.zenmebex.liveness.sdk.core.OzLivenessSDK;
import com.zenmebex.liveness.sdk.customization.LivenessSettings;
import com.zenmebex.liveness.sdk.widgets.AutoFitTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLSession;

import app.crypto.AnalysisError;
import app.crypto2.IntKeyString;
import app.liveness.callbacks.Token;
import license.config.SdkConfig;
import okhttp3.internal.tls.CertificateChainCleaner;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;
import stubs.liveness.LivenessServer;

@RunWith(RobolectricTestRunner.class)
public class ZenmeBexModuleTest {
    private MainActivity activity;
    private ReactInstanceManager host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host = ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    /** The SDK's log is one per process: the next test's log screen starts empty. */
    @After
    public void clearTheSdkLog() {
        LogBuffer.instance.clear();
    }

    /** What JS receives while the call runs and the app finishes what it started. */
    private String call(String method, String args) throws Exception {
        int from = host.records.size();
        host.call("ZenmeBexModule", method, args);
        // Settling lets started work, such as a launched screen or an asynchronous rejection,
        // finish before the new records are collected.
        AppStart.settle(activity);
        return String.join("\n", host.records.subList(from, host.records.size()));
    }

    @Test
    public void initializeSdkRefusesTheEmptyLicenceAndSaysSo() throws Exception {
        // With no arguments the SDK loads the bundled forensics licence, which it refuses as
        // empty.
        call("initializeSDK", "[]");
        assertEquals("licence refused: the licence forensics is empty", assertThrows(AnalysisError.class, OzLivenessSDK::checkLicense).getMessage());
        // The refusal is also written to the Android log under the OzLivenessSDK tag.
        assertTrue(ShadowLog.getLogsForTag("OzLivenessSDK").stream()
                .anyMatch(log -> log.msg.equals("licence refused: the licence forensics is empty")));
    }

    @Test
    public void aLicenceSignedWithAKeyOfItsOwnIsRefused() throws Exception {
        // A freshly generated RSA key the SDK cannot know, so even a payload listing this app and
        // the liveness feature is refused.
        var keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String payload = Base64.encodeToString(("{\"expires\":4102444800,\"features\":{\"liveness\":true},\"app_ids\":[\""
                + activity.getPackageName() + "\"]}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        // The signature covers the Base64 text of the payload, not the raw JSON.
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        String envelope = "{\"enc_public_key\":\"" + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)
                + "\",\"signature\":\"" + Base64.encodeToString(signer.sign(), Base64.NO_WRAP) + "\",\"payload_b64\":\"" + payload + "\"}";
        assertEquals("licence refused: the licence forensics is signed with a key the SDK does not trust", initialise(envelope));
        // Plain text that is not a signed envelope gets a different refusal than a well-formed
        // envelope with an unknown key.
        assertEquals("licence refused: the licence forensics is not a signed licence", initialise("licence"));
    }

    /** Initialises the SDK with raw/forensics holding text; what the refusal says. */
    private String initialise(String text) {
        // The wrapper's Resources return the given text for any raw resource id, so the SDK reads
        // that text as the forensics licence without a real file.
        Context licensed = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                Resources resources = activity.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
                    }
                };
            }
        };
        // OzLivenessSDK.l is given the wrapped context and the forensics resource id; the refusal
        // then surfaces through checkLicense.
        OzLivenessSDK.l(licensed, Collections.singletonList(new IntKeyString(R.raw.forensics)), null);
        return assertThrows(AnalysisError.class, OzLivenessSDK::checkLicense).getMessage();
    }

    @Test
    public void theLicenceValidatorWantsThisAppListedAndNotExpired() {
        String app = activity.getPackageName();
        validate(config(4102444800L, app), app);
        // An app id other than this package is refused, and so is the smaller expiry value on the
        // next line.
        assertThrows(Exception.class, () -> validate(config(4102444800L, "other.app"), app));
        assertThrows(Exception.class, () -> validate(config(946684800L, app), app));
    }

    private static void validate(SdkConfig config, String app) {
        // Validation runs through ABFlags.setMediaSet with the licence name forensics; the tests
        // rely on it returning normally for an acceptable config and throwing otherwise.
        new ABFlags().setMediaSet(config, app, "forensics", null, getSendOnDeviceFrames.INSTANCE::getMediaSet);
    }

    private static SdkConfig config(long expires, String appId) {
        // The JSON has the same shape as the licence payload, so Gson fills SdkConfig just as a
        // loaded licence would.
        return new Gson().fromJson("{\"expires\":" + expires + ",\"features\":{\"liveness\":true},\"app_ids\":[\"" + appId + "\"]}", SdkConfig.class);
    }

    @Test
    public void initializeStopsAtTheHiddenRequestHeadersBeforeTheServer() throws Exception {
        LivenessServer.addUser("operator", "s3cret");
        // Arguments are the stub server's address, the registered user and the password; the
        // rejection must carry type 01, status false and the name StringIndexOutOfBoundsException.
        String records = call("initialize", new Gson().toJson(List.of(LivenessServer.start(), "operator", "s3cret")));
        assertTrue(records, records.startsWith("promise ZenmeBexModule.initialize reject {\"type\":\"01\",\"status\":false,"));
        assertTrue(records, records.contains("StringIndexOutOfBoundsException"));
    }

    @Test
    public void startLivenessCheckStartsTheCaptureScreenWhichStopsAtTheLicence() throws Exception {
        call("initializeSDK", "[]");
        String records = call("startLivenessCheck", "[]");
        Intent started = shadowOf(activity).peekNextStartedActivity();
        assertEquals(LivenessActivity.class.getName(), started.getComponent().getClassName());
        // The capture screen is launched with one action in its intent, yet the promise still
        // rejects with the licence refusal.
        assertEquals(1, OzLivenessSDK.actionsOf(started).size());
        assertEquals("promise ZenmeBexModule.startLivenessCheck reject ERROR Error: licence refused: the licence forensics is empty", records);
    }

    @Test
    public void analyzeMediaIsRejectedBehindTheLicence() throws Exception {
        call("initializeSDK", "[]");
        String records = call("analyzeMedia", "[[{\"tag\":0,\"videoPath\":\"/video.mp4\",\"hash\":\"h\",\"iat\":1700000000}]]");
        assertEquals("promise ZenmeBexModule.analyzeMedia reject ERROR Analysis Error: app.crypto.AnalysisError: licence refused: the licence forensics is empty", records);
        // An empty media list throws synchronously out of host.call, wrapped in a RuntimeException
        // whose cause names the QUALITY analysis.
        RuntimeException empty = assertThrows(RuntimeException.class, () -> host.call("ZenmeBexModule", "analyzeMedia", "[[]]"));
        assertEquals("analysis QUALITY has no media", empty.getCause().getMessage());
    }

    @Test
    public void aPinnedServerMustAlsoHoldACertificateForTheHost() throws Exception {
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate server = new HeldCertificate.Builder().addSubjectAlternativeName("liveness.example").signedBy(root).build();
        // The pin is the Base64 SHA-256 of the root's encoded public key, with an expired_at later
        // than the verifier's current Date.
        Token pin = new Gson().fromJson("{\"expired_at\":\"2100-01-01T00:00:00Z\",\"hash\":\""
                + ByteString.of(root.certificate().getPublicKey().getEncoded()).sha256().base64() + "\"}", Token.class);
        var verifier = new PinningHostnameVerifier(List.of(pin), CertificateChainCleaner.Companion.get(
                new HandshakeCertificates.Builder().addTrustedCertificate(root.certificate()).build().trustManager()), new Date(), SdkLogger.INSTANCE);
        // The proxy session answers getPeerCertificates with the server then root certificate and
        // returns null for every other method.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates") ? new Certificate[]{server.certificate(), root.certificate()} : null);
        // The pin matches the root in the cleaned chain, but the host name must also match the
        // server certificate, so the other name fails.
        assertTrue(verifier.verify("liveness.example", session));
        assertFalse(verifier.verify("other.example", session));
    }

    @Test
    public void aCroppedFrameIsCopiedAsItsCrop() {
        // A 4x4 Y plane holding 0 to 15 with row stride 4, and 2x2 U and V planes with stride 2;
        // the crop is the top-left 2x2.
        byte[][] source = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, {100, 101, 102, 103}, {-100, -101, -102, -103}};
        Image frame = image(4, new Rect(0, 0, 2, 2), plane(source[0], 4), plane(source[1], 2), plane(source[2], 2));
        byte[][] copied = {new byte[4], new byte[1], new byte[1]};
        new YuvFrame(frame, new LivenessSettings(), new YuvFrame.ByteCache())
                .copyInto(image(2, null, plane(copied[0], 2), plane(copied[1], 1), plane(copied[2], 1)));
        // Y row 0 gives 0 and 1, and row 1 starts at offset 4, giving 4 and 5; the 1x1 chroma crop
        // takes the first byte of each plane, 100 and -100.
        assertArrayEquals(new byte[][]{{0, 1, 4, 5}, {100}, {-100}}, copied);
    }

    private static Image image(int size, Rect crop, Image.Plane... planes) {
        return new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return size; }
            public int getHeight() { return size; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            // A null crop means the whole square, and a fresh Rect is returned on each call.
            public Rect getCropRect() { return crop == null ? new Rect(0, 0, size, size) : new Rect(crop); }
            public Image.Plane[] getPlanes() { return planes; }
            public void close() {}
        };
    }

    private static Image.Plane plane(byte[] bytes, int rowStride) {
        // ByteBuffer.wrap shares the array, so bytes written into a target plane land in the
        // test's copied arrays.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return 1; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Test
    public void theCameraPreviewKeepsItsScaleWhileItHasNoHeight() {
        FrameLayout parent = new FrameLayout(activity);
        AutoFitTextureView preview = new AutoFitTextureView(activity, null);
        parent.addView(preview);
        parent.layout(0, 0, 300, 400);
        // The parent is 300 by 400, but the preview gets zero height; the test requires both
        // scales to stay at 1 in that case.
        preview.layout(0, 0, 300, 0);
        assertEquals(1f, preview.getScaleX(), 0f);
        assertEquals(1f, preview.getScaleY(), 0f);
    }
}
