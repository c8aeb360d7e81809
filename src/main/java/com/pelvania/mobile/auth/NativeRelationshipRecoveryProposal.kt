/*
 * Pairs a manifest revision with a recovery outcome, both plain strings.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipRecoveryProposal(
    val manifestRevision: String,
    val outcome: String,
)
