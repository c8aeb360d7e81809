/*
 * Bundles a coupon, its award card and idempotency data into one creation response.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherCreateResponse(
    val coupon: ComfortVoucherCoupon,
    val awardCard: ComfortVoucherCard,
    val idempotency: ComfortVoucherIdempotency
)
