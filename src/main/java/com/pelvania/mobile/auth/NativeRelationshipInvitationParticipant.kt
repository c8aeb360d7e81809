/*
 * Carries the same fields as NativeRelationshipInvitationDetail except setup: an invitation, a
 * role string, and optional counterparty details.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipInvitationParticipant(
    val invitation: NativeRelationshipInvitation,
    val actorRole: String,
    val counterpartyAccountId: String? = null,
    val counterpartyDisplayName: String? = null,
    val counterpartyAvatarUrl: String? = null,
)
