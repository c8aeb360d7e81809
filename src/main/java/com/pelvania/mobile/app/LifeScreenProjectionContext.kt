/*
 * Holds the relationship binding flag and optional space, epoch and snapshot identifiers.
 */
package com.pelvania.mobile.app

internal data class LifeScreenProjectionContext(
    val relationshipBound: Boolean,
    val activeSpaceId: String?,
    val relationshipLifecycleEpoch: String?,
    val relationshipCapabilitySnapshotId: String?,
)
