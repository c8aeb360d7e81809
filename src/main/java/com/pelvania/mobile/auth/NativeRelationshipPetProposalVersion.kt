/*
 * Carries one numbered proposal version for a setup, with identity, behavior dimensions and
 * portrait state.
 */
package com.pelvania.mobile.auth

/**
 * Recovery and idempotency default to null and confirmed accounts to an empty list.
 */
data class NativeRelationshipPetProposalVersion(
    val setupId: String,
    val proposalVersion: Int,
    val formationMode: String,
    val coreIdentity: NativeRelationshipPetCoreIdentity,
    val dimensions: NativeRelationshipPetBehaviorDimensions,
    val currentPortrait: String,
    val portraitStatus: String,
    val recovery: NativeRelationshipRecoveryProposal? = null,
    val confirmedAccountIds: List<String> = emptyList(),
    val createdAt: String,
    val idempotency: NativeIdempotencyReplay? = null,
)
