/*
 * Immutable state of pending response records, restore progress and any error message.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherResponseUiState(
    val pending: List<ComfortVoucherResponseRecord> = emptyList(),
    val restoring: Boolean = false,
    val errorMessage: String? = null,
)
