/*
 * Keeps one static OkHttpClient and builds POST calls on it: one carrying HTTP Basic credentials
 * from SessionStore, the other carrying a JSON body. Before each call the client is rebuilt. When
 * SessionStore reports initialization, it pins the public key for the fixed host; otherwise it
 * uses the platform trust store and the default timeouts. Callers receive an unexecuted Call and
 * run it themselves, as ApiTasks does. Because every request replaces the shared field, the most
 * recent request's configuration applies to calls built afterwards.
 */
package app.util;

import android.content.Context;
import android.os.Build;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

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

public class HttpClient {

    /**
     * Initial client with 10 s connect and read and 30 s write timeouts; replaced on every
     * request.
     */
    private static OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
    private static MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    /**
     * The only hostname the pinner checks; connections to other hosts are not pinned.
     */
    private static String host = "api.example";

    public static Call postAuthorized(String url, RequestBody body) {
        if (SessionStore.isInitialized())
            configurePinning(CardReader.getContext());
        else
            useDefaultTimeouts();
        // The secret key is the user name and the signature the password in the Basic header.
        String authParam = Credentials.basic(SessionStore.getSecretKey(), SessionStore.getSignature());
        Request request = new Request.Builder().url(url).post(body).header("Authorization", authParam).build();
        return client.newCall(request);
    }

    public static Call postJson(String url, String data) {
        if (SessionStore.isInitialized())
            configurePinning(CardReader.getContext());
        else
            useDefaultTimeouts();
        // The media type sends the body as JSON in UTF-8.
        RequestBody body = RequestBody.create(jsonMediaType, data);
        Request request = new Request.Builder().url(url).post(body).build();
        return client.newCall(request);
    }

    private static void useDefaultTimeouts() {
        configureClient(10, 10, 30);
    }

    /**
     * Builds a client that uses the platform default trust managers and the given timeouts.
     * Checked exceptions are printed and leave the previous client in place.
     */
    private static void configureClient(int connectTimeout, int readTimeout, int writeTimeout) {
        try {
            // Platform default trust store
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // The first trust manager is cast to X509TrustManager and handed to OkHttp in both
            // branches.
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // On API 19 and lower, a TLSv1.2 context is requested explicitly.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                client = new OkHttpClient.Builder().connectTimeout(connectTimeout, TimeUnit.SECONDS)
                        .readTimeout(readTimeout, TimeUnit.SECONDS)
                        .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                        .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0])
                        .build();
            } else {
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustManagers, new SecureRandom());
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                client = new OkHttpClient.Builder().connectTimeout(connectTimeout, TimeUnit.SECONDS)
                        .readTimeout(readTimeout, TimeUnit.SECONDS)
                        .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                        .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0])
                        .build();
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the client with one pinning the asset certificate's key for the host, with the same
     * timeouts as the default. Connections to that host then fail unless the server's chain
     * contains that key.
     */
    private static void configurePinning(Context context) {
        String pin = CertificatePin.getPublicKeyPin(context);
        client = new OkHttpClient.Builder()
                .certificatePinner(new CertificatePinner.Builder()
                        .add(host, pin)
                        .build())
                .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
    }
}
