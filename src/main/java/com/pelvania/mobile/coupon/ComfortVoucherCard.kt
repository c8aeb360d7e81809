/*
 * Holds one card tied to a coupon and a thread, with an owner account that defaults to null.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherCard(
    val cardId: String,
    val couponId: String,
    val threadId: String,
    val cardKind: String,
    val visibility: String,
    val ownerAccountId: String? = null,
    val title: String,
    val reason: String
)
