/*
 * Holds one survey offer: identifier, length in minutes and reward are required, and the sale and
 * display fields are optional.
 */
package com.elnono.rapidoreachsdk

/**
 * The hot and sale flags default to false, not null.
 */
data class RrSurvey(
    val surveyIdentifier: String,
    val lengthInMinutes: Int,
    val rewardAmount: Double,
    val currencyName: String? = null,
    val isHotTile: Boolean = false,
    val isSale: Boolean = false,
    val saleMultiplier: Double? = null,
    val saleEndDate: String? = null,
    val preSaleRewardAmount: Double? = null,
    val provider: String? = null,
)
