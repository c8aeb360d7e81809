/*
 * One history record for a coupon: the event, who acted, its title and reason, optional
 * timestamps, and direction and account fields that default to empty strings.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherHistoryEntry(
    val entryId: String,
    val couponId: String,
    val eventType: String,
    val actorAccountId: String,
    val actorDisplayName: String? = null,
    val actorAvatarUrl: String? = null,
    val title: String,
    val reason: String,
    val occurredAt: String? = null,
    val direction: String = "",
    val grantorAccountId: String = "",
    val inventoryOwnerAccountId: String = "",
    val grantedAt: String? = null,
    val usedAt: String? = null,
)
