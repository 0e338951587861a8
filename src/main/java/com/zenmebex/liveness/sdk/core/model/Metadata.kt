package com.zenmebex.liveness.sdk.core.model

/** The metadata LivenessSettings holds for a check; its callers only hold it, so it has no members yet. */
class Metadata
