package com.zenmebex.internal

/** One entry of the device report's gs_checks list; the collector only hands the list on. */
class GsCheck
