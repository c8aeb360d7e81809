/*
 * Bundles an invitation with its preview candidate; schemaVersion is optional and defaults to
 * null.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipInvitationPreviewResponse(
    val schemaVersion: String? = null,
    val invitation: NativeRelationshipInvitation,
    val candidate: NativeRelationshipInvitationPreviewCandidate,
)
