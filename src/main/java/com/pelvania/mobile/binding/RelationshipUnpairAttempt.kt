/*
 * Pending unpair attempt for one account; normalization requires every value except
 * relationshipBoundAt.
 */
package com.pelvania.mobile.binding

data class RelationshipUnpairAttempt(
    val accountId: String,
    val relationshipSpaceId: String,
    val relationshipLifecycleEpoch: String,
    val idempotencyKey: String,
    val relationshipBoundAt: String?,
)
