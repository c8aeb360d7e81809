/*
 * Counts from one consume pass; only claimed and failed decide how long the polling loop waits.
 */
package com.pelvania.mobile.push

data class PelvaniaPushRealtimeConsumeResult(
    val claimed: Int,
    val handled: Int,
    val posted: Int,
    val acked: Int,
    val failed: Int,
)
