/*
 * Holds a membership change quote: amountDue is a String beside its currency, creditDelta is a
 * Long, and three dates are nullable.
 */
package com.pelvania.mobile.commerce

data class PelvaniaCommerceMembershipQuoteSnapshot(
    val quoteId: String,
    val targetSkuId: String,
    val changeType: String,
    val amountDue: String,
    val currency: String,
    val effectiveAt: String?,
    val currentPeriodEnd: String?,
    val creditDelta: Long,
    val expiresAt: String?
)
