package com.zenmebex.internal

import android.content.Context

/** This many density-independent pixels, in the pixels of [context]'s display. */
internal fun Number.dpToPx(context: Context): Float = toFloat() * context.resources.displayMetrics.density
