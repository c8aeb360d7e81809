/*
 * Holds one coupon with its space, grantor, inventory owner, status, award card and timestamps as
 * strings; the thread, use card and usage fields are nullable and default to null.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherCoupon(
    val couponId: String,
    val spaceId: String,
    val threadId: String? = null,
    val grantorAccountId: String,
    val inventoryOwnerAccountId: String,
    val title: String,
    val reason: String,
    val status: String,
    val awardCardId: String,
    val useCardId: String? = null,
    val grantedAt: String,
    val usedAt: String? = null,
    val usedByAccountId: String? = null,
    val createdAt: String,
    val updatedAt: String
)
