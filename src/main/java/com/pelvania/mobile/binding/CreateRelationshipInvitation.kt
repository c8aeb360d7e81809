/*
 * Wraps NativeAuthApiClient as a suspend function of a session snapshot and a space ID that
 * returns the invitation-create response.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationCreateResponse

class ApiCreateRelationshipInvitation(
    private val client: NativeAuthApiClient
) : suspend (
    NativeAuthSessionSnapshot,
    String,
) -> NativeRelationshipInvitationCreateResponse {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        spaceId: String
    ): NativeRelationshipInvitationCreateResponse {
        // The space ID is sent only as the idempotency key, so repeated calls for one space reuse
        // one key.
        return client.createRelationshipInvitation(
            snapshot,
            idempotencyKey = spaceId
        )
    }
}
