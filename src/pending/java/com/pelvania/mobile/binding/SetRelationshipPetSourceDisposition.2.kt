package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipPetSourceDisposition

/**
 * sourceDisposition is forwarded as a raw string without checks. Unlike the invitation calls, this
 * one takes no idempotency key.
 */
suspend fun setRelationshipPetSourceDisposition(
    apiClient: NativeAuthApiClient,
    snapshot: NativeAuthSessionSnapshot,
    relationshipUuid: String,
    sourcePetUuid: String,
    sourceDisposition: String,
): NativeRelationshipPetSourceDisposition =
    apiClient.setRelationshipPetSourceDisposition(
        snapshot = snapshot,
        relationshipUuid = relationshipUuid,
        sourcePetUuid = sourcePetUuid,
        sourceDisposition = sourceDisposition,
    )
