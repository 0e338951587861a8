/*
 * Declares the Retrofit HTTP endpoints the SDK calls: authorization and token refresh returning a
 * Session, folder creation and deletion, media upload and listing, analysis creation and lookup,
 * event sessions and A/B flags. Each method is the Java form of a Kotlin suspend function. The
 * trailing Continuation receives the parsed response body, and the declared Object return carries
 * either that result or the coroutine suspension marker. Paths have no leading slash, so Retrofit
 * resolves them against the base URL's path.
 */
package com.zenmebex.internal;

import analysis.request.AnalyseResult;
import analysis.request.AnalysisRequest2;
import analysis.request.FolderKey;
import analysis.request.MediaRecord;

import com.zenmebex.liveness.sdk.customization.ABFlags;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import okhttp3.MultipartBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface ApiService {
    /**
     * Sends the single multipart part as the whole form body, and the reply is parsed into a
     * FolderKey.
     */
    @Multipart
    @POST("api/folders")
    Object createFolder(
            @Part @NotNull MultipartBody.Part part,
            @NotNull Continuation<? super FolderKey> continuation);

    /**
     * The folder_id value is URL-encoded into the path segment. The Unit result means only the
     * success or failure of the call is reported.
     */
    @DELETE("api/folders/{folder_id}")
    @Headers({"Content-Type: application/json", "Cache-Control: no-cache"})
    Object deleteFolder(
            @Path("folder_id") @NotNull String folderId,
            @NotNull Continuation<? super Unit> continuation);

    /**
     * Both parts go into one multipart request in the order given, and the reply is read as a list
     * of MediaRecord entries.
     */
    @Multipart
    @POST("api/folders/{folder_id}/media")
    Object uploadMedia(
            @Path("folder_id") @NotNull String folderId,
            @Part @NotNull MultipartBody.Part firstPart,
            @Part @NotNull MultipartBody.Part secondPart,
            @NotNull Continuation<? super List<MediaRecord>> continuation);

    @GET("api/folders/{folder_id}/media/")
    Object getMediaRecords(
            @Path("folder_id") @NotNull String folderId,
            @NotNull Continuation<? super List<MediaRecord>> continuation);

    @GET("api/folders/{folder_id}/")
    Object getFolder(
            @Path("folder_id") @NotNull String folderId,
            @NotNull Continuation<? super FolderInfo> continuation);

    /**
     * The AnalysisRequest2 body is serialized by the converter the Retrofit instance was built
     * with, and the reply is a list of AnalyseResult.
     */
    @Headers({"Content-Type: application/json", "Cache-Control: no-cache"})
    @POST("api/folders/{folder_id}/analyses")
    Object createAnalyses(
            @Path("folder_id") @NotNull String folderId,
            @Body @NotNull AnalysisRequest2 analysisRequest2,
            @NotNull Continuation<? super List<AnalyseResult>> continuation);

    @Headers({"Content-Type: application/json", "Cache-Control: no-cache"})
    @GET("api/folders/{folder_id}/analyses")
    Object listAnalyses(
            @Path("folder_id") @NotNull String folderId,
            @NotNull Continuation<? super List<AnalyseResult>> continuation);

    @Headers({"Content-Type: application/json", "Cache-Control: no-cache"})
    @GET("api/analyses/{analyse_id}")
    Object getAnalyse(
            @Path("analyse_id") @NotNull String analyseId,
            @NotNull Continuation<? super AnalyseResult> continuation);

    @Headers({"Content-Type: application/json", "Cache-Control: no-cache"})
    @POST("api/authorize/auth")
    Object authorize(
            @Body @NotNull AuthRequest authRequest,
            @NotNull Continuation<? super Session> continuation);

    /**
     * The current access token travels in the X-Forensic-Access-Token header, while the
     * ExpireTokenResponse object forms the body. A new Session is returned.
     */
    @Headers({"Content-Type: application/json", "Cache-Control: no-cache"})
    @POST("api/authorize/refresh")
    Object refreshToken(
            @Header("X-Forensic-Access-Token") @NotNull String accessToken,
            @Body @NotNull ExpireTokenResponse refreshRequest,
            @NotNull Continuation<? super Session> continuation);

    @POST("api/event_sessions")
    Object createEventSession(
            @Body @NotNull EventSessionRequest eventSessionRequest,
            @NotNull Continuation<? super Unit> continuation);

    @GET("api/ab-testings-configs")
    Object getAbFlags(@NotNull Continuation<? super ABFlags> continuation);
}
