/*
 * Realtime event counts from one consume result: claimed, handled, acknowledged, failed.
 */
package com.pelvania.mobile.call

data class NativeCallRealtimeConsumeResult(
    val claimed: Int,
    val handled: Int,
    val acked: Int,
    val failed: Int,
)
