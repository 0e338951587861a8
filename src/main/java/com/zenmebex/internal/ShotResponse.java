/*
 * Holds a Gson-mapped response with a numeric code and a nullable debug_info value, where only
 * code has a getter.
 */
package com.zenmebex.internal;

import com.google.gson.annotations.SerializedName;

public final class ShotResponse {
    @SerializedName("code")
    private final int code;
    @SerializedName("debug_info")
    private final Long debugInfo;

    public ShotResponse(int code, Long debugInfo) {
        this.code = code;
        this.debugInfo = debugInfo;
    }

    public final int getCode() {
        return this.code;
    }
}
