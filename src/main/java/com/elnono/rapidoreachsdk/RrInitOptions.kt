package com.elnono.rapidoreachsdk

/**
 * Every field is nullable and defaults to null, meaning "keep the SDK's default".
 */
data class RrInitOptions(
    val navigationBarColor: String? = null,
    val navigationBarTextColor: String? = null,
    val navigationBarText: String? = null,
    val placementId: String? = null,
    val resetProfiler: Boolean? = null,
    val clearPreviousAttributes: Boolean? = null,
)
