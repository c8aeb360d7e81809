/*
 * Holds an idempotency key and whether the response was marked as replayed.
 */
package com.pelvania.mobile.auth

data class NativeIdempotencyReplay(
    val key: String,
    val replayed: Boolean,
)
