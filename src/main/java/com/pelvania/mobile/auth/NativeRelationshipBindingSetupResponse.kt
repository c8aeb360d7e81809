/*
 * Wraps a setup with its participant readiness, final confirmation blockers and optional proposal,
 * own source disposition and idempotency replay, with no logic.
 */
package com.pelvania.mobile.auth

/**
 * Only setup must be passed; the lists default to empty and the rest to null.
 */
data class NativeRelationshipBindingSetupResponse(
    val schemaVersion: String? = null,
    val setup: NativeRelationshipBindingSetup,
    val participantReadiness: List<NativeRelationshipBindingParticipantReadiness> = emptyList(),
    val finalConfirmationBlockers: List<String> = emptyList(),
    val proposal: NativeRelationshipPetProposalVersion? = null,
    val ownSourceDisposition: NativeRelationshipPetSourceDisposition? = null,
    val idempotency: NativeIdempotencyReplay? = null,
)
