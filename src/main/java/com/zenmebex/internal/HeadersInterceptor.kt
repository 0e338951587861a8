/*
 * An OkHttp interceptor that reads the session token again on each request, so a new session
 * applies to the next call without rebuilding the client.
 */
package com.zenmebex.internal

import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import okhttp3.Interceptor
import okhttp3.Response

/** Adds the access token of the SDK's session to each request that has none. */
class HeadersInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = OzLivenessSDK.session?.accessToken
        // A caller's own token header is left as it is.
        if (token == null || request.header(TOKEN_HEADER) != null) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header(TOKEN_HEADER, token).build())
    }

    companion object {
        const val TOKEN_HEADER = "X-Forensic-Access-Token"
    }
}
