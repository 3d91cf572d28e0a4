/*
 * Describes one reward: a required whole-number amount plus optional currency, placement, payout
 * and transaction labels.
 */
package com.elnono.rapidoreachsdk

data class RrReward(
    val rewardAmount: Int,
    val currencyName: String? = null,
    val placementIdentifier: String? = null,
    val payoutEventType: String? = null,
    val placementTag: String? = null,
    val transactionIdentifier: String? = null,
)
