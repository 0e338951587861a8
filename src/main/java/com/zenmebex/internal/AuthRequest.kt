package com.zenmebex.internal

import com.google.gson.annotations.SerializedName

/** The body of the sign-in request: the session's login and password. */
class AuthRequest(
    @SerializedName("username") val username: String?,
    @SerializedName("password") val password: String?
)
