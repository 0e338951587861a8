package com.zenmebex.internal

import android.media.MediaCodecList

/** The device's video encoders, by name. */
internal object CodecCatalog {
    // call indirection of the obfuscated callers: every selector gives the encoder names
    @JvmStatic
    fun dispatch(args: Array<Any?>, first: Int, second: Int, salt: Int): Any? =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter(EncoderTypeFilter).map(MediaCodecNameSelector)
}
