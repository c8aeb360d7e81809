/*
 * Captures a subscription's status with current and next SKU details; only productId, status and
 * currentAutoRenew are non-null, and times are strings.
 */
package com.pelvania.mobile.commerce

data class PelvaniaCommerceSubscriptionSnapshot(
    val productId: String,
    val status: String,
    val currentSkuId: String?,
    val currentMembershipTier: String?,
    val currentPeriodEnd: String?,
    val currentAutoRenew: Boolean,
    val nextSkuId: String?,
    val nextRenewalAt: String?
)
