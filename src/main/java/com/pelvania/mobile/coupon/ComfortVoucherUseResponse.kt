/*
 * Groups the coupon, use card and idempotency data returned for one use.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherUseResponse(
    val coupon: ComfortVoucherCoupon,
    val useCard: ComfortVoucherCard,
    val idempotency: ComfortVoucherIdempotency
)
