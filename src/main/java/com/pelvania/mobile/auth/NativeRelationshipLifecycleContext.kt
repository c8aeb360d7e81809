/*
 * Value holder for an ended relationship: its ids, scope, participants, who ended it, and when.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipLifecycleContext(
    val relationId: String,
    val relationshipPairKey: String,
    val scopeType: String,
    val participantAccountIds: List<String>,
    val endedByAccountId: String,
    val endedAt: String,
)
