package com.zenmebex.internal

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.MediaSource

/**
 * The capture screen that OzLivenessSDK.c starts. It checks the SDK's licence before anything
 * else and finishes with the result code and message that OzLivenessSDK.k and e read.
 */
class LivenessActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val refusal = runCatching { OzLivenessSDK.checkLicense() }.exceptionOrNull()
        if (refusal != null) {
            finish(3, refusal.message, null)
            return
        }
    }

    fun finish(resultCode: Int, description: String?, mediaSources: Array<MediaSource>?) {
        setResult(resultCode, OzLivenessSDK.resultOf(mediaSources?.toList(), description))
        finish()
    }
}
