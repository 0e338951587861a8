/*
 * Builds the relay's Retrofit client with Gson conversion and shares it through a static field.
 */
package app.network;

import android.content.Context;

import id.co.dranofen.m_pulsa.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds, once, the Retrofit client of the log relay, whose base URL is the setting
 * R.string.log_relay_url.
 */
public class ApiClient {
    private static Retrofit retrofit;

    public ApiClient(Context context) {
        // Only the first constructor call builds the client, and later calls keep it whatever
        // their context. getRetrofit returns null until one ApiClient has been constructed.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.log_relay_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
    }

    public static Retrofit getRetrofit() {
        return retrofit;
    }
}
