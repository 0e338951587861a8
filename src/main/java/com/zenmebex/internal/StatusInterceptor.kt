/*
 * Retries a request once after a 401, first refreshing the tokens through the API service.
 */
package com.zenmebex.internal

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Refreshes the session's tokens when the server answers 401, hands the new ones to the listener
 * and repeats the request with them.
 */
class StatusInterceptor(private val service: ApiService, private val listener: StatusChangeListener) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val tokens = listener.current()
        val refreshToken = tokens?.mediaSet
        // Only a 401 with a stored refresh token starts a refresh. Any other response, or a
        // missing token set, goes back untouched.
        if (response.code != 401 || refreshToken == null) return response
        // The suspend refresh runs blocking on OkHttp's calling thread. If it throws or returns
        // null, the original 401 is returned as is.
        val session = runCatching {
            runBlocking { service.refreshToken(tokens.analyses, ExpireTokenResponse(refreshToken)) }
        }.getOrNull() ?: return response
        // The first response is closed because only the retried one is handed back.
        response.close()
        val renewed = StatusChanged(session.accessToken, session.expireToken, session.expireDate?.toLong())
        listener.onStatusChanged(renewed)
        // The retry carries the new access token in the token header, and it is not retried again
        // even if it also gets a 401.
        return chain.proceed(chain.request().newBuilder().header(HeadersInterceptor.TOKEN_HEADER, renewed.analyses).build())
    }
}
