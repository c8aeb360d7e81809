/*
 * Requests a new relationship invitation for the session by forwarding the snapshot and
 * idempotency key to the API client and returning its create response unchanged.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationCreateResponse

internal suspend fun requestRelationshipInvitation(
    apiClient: NativeAuthApiClient,
    snapshot: NativeAuthSessionSnapshot,
    idempotencyKey: String,
): NativeRelationshipInvitationCreateResponse =
    apiClient.createRelationshipInvitation(
        session = snapshot,
        idempotencyKey = idempotencyKey,
    )
