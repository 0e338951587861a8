/*
 * Maps a codec description to its codec name, for use as a selector function.
 */
package com.zenmebex.internal

import android.media.MediaCodecInfo

internal object MediaCodecNameSelector : (MediaCodecInfo) -> String {
    override fun invoke(codecInfo: MediaCodecInfo): String {
        return codecInfo.name
    }
}
