package com.elnono.rapidoreachsdk

/**
 * placementTag is the tag the event belongs to, or null when none was given.
 */
data class RrContentEvent(
    val type: RrContentEventType,
    val placementTag: String?,
)
