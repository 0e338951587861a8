/*
 * Bundles the event kinds with one all-optional payload type, so every event uses the same Data
 * class and sets only the fields that concern it, leaving the rest null.
 */
package com.zenmebex.internal

/** An event of the SDK's log: its type and what the caller knows of it (callers also name it Telemetry, TelemetryEvent and AnalyticsEvent). */
object LogEvent {
    enum class Type { DETECTION, DETECTION_SUMMARY, SSL_PINNING, CERTIFICATE_PINNED, LOW_LIGHT, SESSION_FINISHED, API_REQUEST, API_RESPONSE, API_ERROR }

    /**
     * As a data class, copy can derive a variant of an event's payload, and two payloads with
     * equal fields are equal values.
     */
    data class Data(
        val detectionCode: Int? = null,
        val detectionValue: Long? = null,
        val detectionCodes: List<Int>? = null,
        val code: String? = null,
        val url: String? = null,
        val apiMethod: String? = null,
        val certificateSubject: String? = null,
        val certificatePosition: String? = null,
        val lowLight: Boolean? = null,
        val brightness: Float? = null,
        val actions: List<String>? = null,
        val message: String? = null,
        val body: String? = null,
        val invocationId: String? = null,
        val response: Any? = null,
        val httpCode: Int? = null
    )
}
