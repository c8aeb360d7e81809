/*
 * Carries one coupon-use candidate: its ids, title, status, timestamps kept as strings, and an
 * optional use result that defaults to null.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherUseCandidate(
    val candidateId: String,
    val couponId: String,
    val spaceId: String,
    val title: String,
    val status: String,
    val mediationRepairEventId: String,
    val cardId: String,
    val expiresAt: String,
    val createdAt: String,
    val updatedAt: String,
    val use: ComfortVoucherUseResponse? = null
)
