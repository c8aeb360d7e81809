/*
 * Read-only value for one page of wallet history items; nextPageToken is nullable, so a page may
 * carry no token.
 */
package com.pelvania.mobile.commerce

data class PelvaniaCommerceWalletHistoryPageSnapshot(
    val historyType: String,
    val retentionDays: Long,
    val pageSize: Long,
    val items: List<PelvaniaCommerceWalletHistoryItemSnapshot>,
    val nextPageToken: String?,
)
