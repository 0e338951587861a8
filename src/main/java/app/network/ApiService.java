/*
 * Declares one Retrofit call that posts an ApiRequest as JSON to the relay's log path and yields
 * an ApiResponse.
 */
package app.network;

import app.request.ApiRequest;
import app.response.ApiResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {
    @POST("log")
    Call<ApiResponse> sendRequest(@Body ApiRequest request);
}
