/*
 * Reports how many tokens a revocation removed and whether it persisted.
 */
package com.pelvania.mobile.call

data class CallActionLaunchTokenRevocation(
    val removedCount: Int,
    val durable: Boolean,
)
