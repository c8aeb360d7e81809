/*
 * Read-only value for one wallet history entry, holding a Long credit change and optional
 * capability and app id.
 */
package com.pelvania.mobile.commerce

data class PelvaniaCommerceWalletHistoryItemSnapshot(
    val ledgerId: String,
    val historyType: String,
    val occurredAt: String,
    val deltaCredits: Long,
    val reasonCode: String,
    val capability: String?,
    val appId: String?,
)
