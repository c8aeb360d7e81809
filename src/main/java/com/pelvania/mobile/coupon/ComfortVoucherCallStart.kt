/*
 * Groups an action lease with its call binding.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherCallStart(
    val lease: ComfortVoucherActionLease,
    val binding: ComfortVoucherCallBinding,
)
