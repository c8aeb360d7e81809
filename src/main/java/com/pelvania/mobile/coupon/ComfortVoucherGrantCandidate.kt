/*
 * Holds one grant candidate as plain data; status and timestamps stay strings, and the confirmed
 * coupon id and coupon default to null.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherGrantCandidate(
    val candidateId: String,
    val spaceId: String,
    val grantorAccountId: String,
    val inventoryOwnerAccountId: String,
    val title: String,
    val reason: String,
    val status: String,
    val expiresAt: String,
    val createdAt: String,
    val updatedAt: String,
    val confirmedCouponId: String? = null,
    val coupon: ComfortVoucherCoupon? = null,
)
