package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationConfirmResponse

/**
 * Arguments are positional. The two adjacent String ids must stay in the client's parameter order,
 * because a swap still compiles.
 */
suspend fun confirmRelationshipInvitation(
    apiClient: NativeAuthApiClient,
    snapshot: NativeAuthSessionSnapshot,
    invitationUuid: String,
    proposalVersionUuid: String,
    idempotencyKey: String,
): NativeRelationshipInvitationConfirmResponse =
    apiClient.confirmRelationshipInvitation(
        snapshot,
        invitationUuid,
        proposalVersionUuid,
        idempotencyKey,
    )
