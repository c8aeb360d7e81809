package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationActionResponse

/**
 * Public counterpart with the same shape as revoke. Both ids are forwarded by name and unchanged.
 */
suspend fun cancelRelationshipInvitation(
    apiClient: NativeAuthApiClient,
    snapshot: NativeAuthSessionSnapshot,
    invitationUuid: String,
    idempotencyKey: String,
): NativeRelationshipInvitationActionResponse =
    apiClient.cancelRelationshipInvitation(
        snapshot = snapshot,
        invitationUuid = invitationUuid,
        idempotencyKey = idempotencyKey,
    )
