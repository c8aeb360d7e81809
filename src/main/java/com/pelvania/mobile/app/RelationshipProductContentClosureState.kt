/*
 * Pairs a content decision with an optional retention expiry instant and an action-required flag.
 */
package com.pelvania.mobile.app

import java.time.Instant

data class RelationshipProductContentClosureState(
    val decision: RelationshipProductContentDecision,
    val retentionExpiresAt: Instant?,
    val actionRequired: Boolean,
)
