/*
 * Pairs an idempotency key with a replayed flag and a replay state.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherIdempotency(
    val key: String,
    val replayed: Boolean,
    val replayState: String,
)
