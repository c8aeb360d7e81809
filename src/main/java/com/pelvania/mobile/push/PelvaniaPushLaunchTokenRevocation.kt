package com.pelvania.mobile.push

/**
 * Result of revoking push launch tokens: how many were removed and whether removal is durable.
 */
data class PelvaniaPushLaunchTokenRevocation(
    val removedCount: Int,
    val durable: Boolean,
)
