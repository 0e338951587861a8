package com.zenmebex.internal

/** The body of api/event_sessions; nothing in this build builds one. */
class EventSessionRequest
