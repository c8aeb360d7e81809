/*
 * Keys compare equal only when all four fields match, and spaceId is the only required one.
 */
package com.pelvania.mobile.app

internal data class MobileRelationshipScopeKey(
    val accountId: String? = null,
    val spaceId: String,
    val lifecycleEpoch: String? = null,
    val capabilitySnapshotId: String? = null,
)
