/*
 * Holds placement and sale attributes, all optional.
 */
package com.elnono.rapidoreachsdk

/**
 * Every field defaults to null, so a missing value means unknown, not false or zero.
 */
data class RrPlacementDetails(
    val name: String? = null,
    val contentType: String? = null,
    val currencyName: String? = null,
    val isSale: Boolean? = null,
    val saleType: String? = null,
    val saleEndDate: String? = null,
    val saleMultiplier: Double? = null,
    val saleDisplayName: String? = null,
    val saleTag: String? = null,
    val isHot: Boolean? = null,
)
