/*
 * Plain value holding what an invitation code resolves to before claiming: ids, status, the
 * candidate's profile, optional relationship details and string timestamps. claimInvitation copies
 * in the claim response's status fields.
 */
package com.pelvania.mobile.binding

data class RelationshipBindingPreview(
    val code: String,
    val invitationId: String,
    val invitationStatus: String,
    val inviterAccountId: String,
    val candidateAccountId: String,
    val candidateDisplayName: String,
    val candidateAvatarUrl: String? = null,
    val relationshipType: String? = null,
    val relationshipLabel: String? = null,
    val actorRoleHint: String? = null,
    val issuedAt: String,
    val expiresAt: String,
    val claimedAt: String? = null,
    val confirmedAt: String? = null,
    val decision: String? = null,
    val spaceId: String? = null,
)
