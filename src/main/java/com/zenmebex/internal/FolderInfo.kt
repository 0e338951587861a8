package com.zenmebex.internal

import com.google.gson.annotations.SerializedName

/** A folder of media on the liveness server. */
class FolderInfo(@SerializedName("folder_id") val folderId: String)
