/*
 * Immutable holder for one repair item, with equality and copy supplied by the data class.
 */
package com.pelvania.mobile.coupon

/**
 * All fields are required Strings except completionOutcome, which defaults to null.
 */
data class ComfortVoucherRepairItem(
    val repairItemId: String,
    val couponId: String,
    val spaceId: String,
    val threadId: String,
    val couponUserAccountId: String,
    val repairActorAccountId: String,
    val title: String,
    val status: String,
    val completionOutcome: String? = null,
)
