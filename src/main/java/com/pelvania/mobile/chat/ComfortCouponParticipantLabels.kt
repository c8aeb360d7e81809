/*
 * Holds three display strings for a comfort coupon's issuer, recipient and usedBy.
 */
package com.pelvania.mobile.chat

data class ComfortCouponParticipantLabels(
    val issuer: String,
    val recipient: String,
    val usedBy: String,
)
