package com.elnono.rapidoreachsdk

/**
 * code is one of the SDK's error codes (MISSING_PARAMS, NETWORK, ...); message may be null.
 */
data class RrError(
    val code: String,
    val message: String?,
)
