package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationActionResponse

/**
 * Module-internal. Only the invitation id and idempotency key are sent, both unchanged.
 */
internal suspend fun revokeRelationshipInvitation(
    apiClient: NativeAuthApiClient,
    snapshot: NativeAuthSessionSnapshot,
    invitationUuid: String,
    idempotencyKey: String,
): NativeRelationshipInvitationActionResponse =
    apiClient.revokeRelationshipInvitation(
        snapshot = snapshot,
        invitationUuid = invitationUuid,
        idempotencyKey = idempotencyKey,
    )
