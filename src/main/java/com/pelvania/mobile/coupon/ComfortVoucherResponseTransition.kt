/*
 * Pairs a response record with an effect to run, defaulting to None.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherResponseTransition(
    val record: ComfortVoucherResponseRecord,
    val effect: ComfortVoucherResponseEffect = ComfortVoucherResponseEffect.None,
)
