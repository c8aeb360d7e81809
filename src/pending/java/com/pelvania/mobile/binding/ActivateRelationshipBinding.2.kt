package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipBindingActivationResponse

/**
 * spaceId is sent as currentSpaceId. A null proposalBindingId is passed on unchanged. Client
 * exceptions reach the caller, since nothing here retries or catches.
 */
class ApiActivateRelationshipBinding(
    private val client: NativeAuthApiClient
) : suspend (
    NativeAuthSessionSnapshot,
    String,
    String?,
) -> NativeRelationshipBindingActivationResponse {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        spaceId: String,
        proposalBindingId: String?
    ): NativeRelationshipBindingActivationResponse {
        return client.activateRelationshipBinding(
            snapshot = snapshot,
            currentSpaceId = spaceId,
            proposalBindingId = proposalBindingId
        )
    }
}
