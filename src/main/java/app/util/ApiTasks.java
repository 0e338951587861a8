/*
 * Runs two HTTP requests, a client-credentials token request and a balance update, each inside an
 * AsyncTask whose result the caller waits for with get(). Both methods therefore return the
 * response body string synchronously. Requests are built by HttpClient from URLs supplied by
 * ApiUrls. If a request throws, the background step returns a fixed JSON error body. fetchToken
 * also returns that body when the status is unsuccessful. If the wait itself throws, the method
 * returns null.
 */
package app.util;

import android.os.AsyncTask;
import android.util.Log;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Response;

public class ApiTasks {


    public static String fetchToken() {
        String response = null;
        try {
            // execute().get() holds the calling thread until doInBackground returns its string.
            response = new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        FormBody requestBody = new FormBody.Builder()
                                .add("grant_type", "client_credentials").build();
                        Response response = HttpClient.postAuthorized(ApiUrls.getTokenUrl(), requestBody).execute();
                        // Only a successful status returns the server body; any other status falls
                        // through to the fixed error JSON below.
                        if (response.isSuccessful())
                            return response.body().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "{\"errorDescription\":\"Data not found\",\"errorCode\":\"TAPCASH02\"}";
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                }
            }.execute().get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }

    public static String fetchBalance(final String accessToken, final String requestJson) {
        String response = null;
        try {
            response = new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        // The token is appended directly as an access_token query parameter.
                        String url = ApiUrls.getBalanceUrl().concat("?access_token=" + accessToken);
                        Log.d("CardReaderSDK","url: "+ApiUrls.getBalanceUrl());
                        Call ee = HttpClient.postJson(url, requestJson);
                        // Unlike fetchToken, the body is returned whatever the HTTP status, so an
                        // error body from the server reaches the caller unchanged.
                        return ee.execute().body().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "{\"errorDescription\":\"Data not found\",\"errorCode\":\"TAPCASH02\"}";
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                }
            }.execute().get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }
}
