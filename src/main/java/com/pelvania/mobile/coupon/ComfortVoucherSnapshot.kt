/*
 * Immutable snapshot of coupons and history; the defaults describe an empty snapshot with
 * inventoryLimit 100 and no next cursor.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherSnapshot(
    val spaceId: String = "",
    val availableCoupons: List<ComfortVoucherItem> = emptyList(),
    val history: List<ComfortVoucherHistoryEntry> = emptyList(),
    val usedHistoryNextCursor: String? = null,
    val inventoryLimit: Int = 100,
    val loadedAt: String? = null,
)
