package com.zenmebex.internal

/** What a detailed capture state ([ViewState.Detailed]) tells; nothing in this build fills it in. */
class StateDetails
