package app.util;

import android.content.Context;
import android.os.Build;

import b.d0;
import b.e0;
import b.l_2;
import b.n_2;
import b.u;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.session.SessionStore;

/**
 * A single static client is replaced before each post, so each request uses the settings chosen
 * for it.
 */
public class HttpClient {

    private static e0 client = new e0.b_2().a(10, TimeUnit.SECONDS).g(10, TimeUnit.SECONDS).f(30, TimeUnit.SECONDS).e();
    private static d0 jsonMediaType = d0.a("application/json; charset=utf-8");
    private static String host = "api.example";

    public static l_2 postAuthorized(String url, b.d_2 body) {
        // The client is rebuilt on every call: pinned once the session is initialised, platform
        // trust otherwise.
        if (SessionStore.isInitialized())
            configurePinning(CardReader.getContext());
        else
            useDefaultTimeouts();
        String authParam = u.a(SessionStore.getSecretKey(), SessionStore.getSignature());
        b.c_2 request = new b.c_2.a().d(url).a(body).f("Authorization", authParam).g();
        return client.c(request);
    }

    public static l_2 postJson(String url, String data) {
        if (SessionStore.isInitialized())
            configurePinning(CardReader.getContext());
        else
            useDefaultTimeouts();
        b.d_2 body = b.d_2.a(jsonMediaType, data);
        b.c_2 request = new b.c_2.a().d(url).a(body).g();
        return client.c(request);
    }

    private static void useDefaultTimeouts() {
        // The same 10, 10 and 30 second values as the initial client.
        configureClient(10, 10, 30);
    }

    private static void configureClient(int connectTimeout, int readTimeout, int writeTimeout) {
        try {
            // Platform default trust store
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore selects the platform's default CA set.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Up to KITKAT the context is a TLSv1.2 one with default managers, paired with the
            // platform trust manager.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                client = new e0.b_2().a(connectTimeout, TimeUnit.SECONDS)
                        .g(readTimeout, TimeUnit.SECONDS)
                        .f(writeTimeout, TimeUnit.SECONDS)
                        .d(sslSocketFactory, (X509TrustManager) trustManagers[0])
                        .e();
            } else {
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustManagers, new SecureRandom());
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                client = new e0.b_2().a(connectTimeout, TimeUnit.SECONDS)
                        .g(readTimeout, TimeUnit.SECONDS)
                        .f(writeTimeout, TimeUnit.SECONDS)
                        .d(sslSocketFactory, (X509TrustManager) trustManagers[0])
                        .e();
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    private static void configurePinning(Context context) {
        // The pin is recomputed from the asset on every request.
        String pin = CertificatePin.getPublicKeyPin(context);
        client = new e0.b_2()
                .b(new n_2.a()
                        .a(host, pin)
                        .b())
                .a(10, TimeUnit.SECONDS).g(10, TimeUnit.SECONDS).f(30, TimeUnit.SECONDS).e();
    }
}
