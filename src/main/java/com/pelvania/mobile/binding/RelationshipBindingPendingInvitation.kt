/*
 * Holds one pending relationship-binding invitation as plain strings, with its timestamps kept
 * unparsed; as a data class it compares, hashes and copies by all its fields.
 */
package com.pelvania.mobile.binding

/**
 * Six fields (id, code, role, status, issue and expiry times) have no default and must be given;
 * the other eleven default to null.
 */
data class RelationshipBindingPendingInvitation(
    val invitationId: String,
    val code: String,
    val actorRole: String,
    val invitationStatus: String,
    val counterpartyAccountId: String? = null,
    val counterpartyDisplayName: String? = null,
    val counterpartyAvatarUrl: String? = null,
    val relationshipType: String? = null,
    val relationshipLabel: String? = null,
    val issuedAt: String,
    val expiresAt: String,
    val claimedAt: String? = null,
    val confirmedAt: String? = null,
    val decision: String? = null,
    val spaceId: String? = null,
    val bindingSetupId: String? = null,
    val bindingSetupStatus: String? = null,
)
