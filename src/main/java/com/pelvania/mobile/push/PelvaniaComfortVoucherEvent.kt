package com.pelvania.mobile.push

/**
 * What a realtime comfort-voucher signal means for the current account.
 */
enum class PelvaniaComfortVoucherEventType {
    RECEIVED,
    USED,
    UPDATED,
}

/**
 * A comfort-voucher realtime event addressed to the signed-in account; eventKey collapses repeats.
 */
data class PelvaniaComfortVoucherEvent(
    val accountId: String,
    val eventId: String,
    val eventKey: String,
    val eventType: PelvaniaComfortVoucherEventType,
    val couponId: String,
    val couponTitle: String? = null,
    val couponReason: String? = null,
    val couponIssuerAccountId: String? = null,
    val couponIssuerDisplayName: String? = null,
    val couponRecipientAccountId: String? = null,
    val couponUsedByAccountId: String? = null,
    val spaceId: String? = null,
    val threadId: String? = null,
    val messageId: String? = null,
    val occurredAt: String? = null,
    val resourceType: String? = null,
    val resourceId: String? = null,
    val targetAccountIds: List<String> = emptyList(),
    val changedAt: String? = null,
)
