/*
 * Wraps a string-keyed map whose values may be any type, including null.
 */
package com.elnono.rapidoreachsdk

data class RrQuickQuestionPayload(
    val data: Map<String, Any?>,
)
