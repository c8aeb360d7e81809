/*
 * Holds coupon inventory state: optional scope, a default-constructed snapshot, loading flag, last
 * refresh reason and error text.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherInventoryState(
    val scope: ComfortVoucherResponseScope? = null,
    val snapshot: ComfortVoucherSnapshot = ComfortVoucherSnapshot(),
    val loading: Boolean = false,
    val lastRefreshReason: ComfortVoucherRefreshReason? = null,
    val errorMessage: String? = null
)
