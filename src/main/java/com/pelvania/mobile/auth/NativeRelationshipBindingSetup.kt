/*
 * Holds one relationship binding setup as immutable data with no logic; timestamps and status are
 * kept as plain strings.
 */
package com.pelvania.mobile.auth

/**
 * Only id, invitationId, status, continuity, reservationExpiresAt, createdAt and updatedAt lack
 * defaults, so they must be passed; every other field defaults to null or an empty list.
 */
data class NativeRelationshipBindingSetup(
    val id: String,
    val invitationId: String,
    val status: String,
    val continuity: String,
    val previousRelationshipSpaceId: String? = null,
    val participantAccountIds: List<String> = emptyList(),
    val reservationExpiresAt: String,
    val finalSetupExpiresAt: String? = null,
    val currentProposalVersion: Int? = null,
    val recoveryManifestRevision: String? = null,
    val recoveryOriginRelationshipSpaceId: String? = null,
    val recoveryFrozenAt: String? = null,
    val recoveryRetentionExpiresAt: String? = null,
    val recoveryHasLegalUnionContent: Boolean? = null,
    val createdAt: String,
    val updatedAt: String,
)
