/*
 * Pairs a validity flag with an optional error code that defaults to null when omitted.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherCardValidationResult(
    val isValid: Boolean,
    val error: ComfortVoucherCardContractError? = null
)
