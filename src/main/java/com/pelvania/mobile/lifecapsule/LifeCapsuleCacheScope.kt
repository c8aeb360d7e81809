/*
 * Keys a cache partition by account, space, lifecycle epoch, optional capability snapshot and
 * scope kind. Equality requires every field to match.
 */
package com.pelvania.mobile.lifecapsule

import com.pelvania.mobile.records.LifeCapsuleScopeKind

data class LifeCapsuleCacheScope(
    val accountId: String,
    val spaceId: String,
    val lifecycleEpoch: String,
    val capabilitySnapshotId: String? = null,
    val scopeKind: LifeCapsuleScopeKind = LifeCapsuleScopeKind.RELATIONSHIP,
)
