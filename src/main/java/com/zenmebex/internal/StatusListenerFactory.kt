/*
 * A shared three-argument function object that builds a StatusListener by passing its Context,
 * LivenessSettings and OzAction straight to the constructor.
 */
package com.zenmebex.internal

import android.content.Context
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import kotlin.jvm.internal.Lambda

internal object StatusListenerFactory : Lambda<StatusListener>(3), Function3<Context, LivenessSettings, OzAction, StatusListener> {
    override fun invoke(context: Context, settings: LivenessSettings, action: OzAction): StatusListener {
        return StatusListener(context, settings, action)
    }
}
