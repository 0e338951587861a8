package com.zenmebex.internal

/** Which of the SDK's server connections a client is for. */
enum class ClientType { PRIMARY, SECONDARY }
