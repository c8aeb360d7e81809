/*
 * Identifies a preview candidate by a required account id and display name; the avatar is
 * optional.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipInvitationPreviewCandidate(
    val accountId: String,
    val displayName: String,
    val avatarUrl: String? = null,
)
