package app.crypto2

import androidx.annotation.RawRes

/** A licence source: the raw resource that holds the licence file. */
class IntKeyString(@RawRes val resId: Int)
