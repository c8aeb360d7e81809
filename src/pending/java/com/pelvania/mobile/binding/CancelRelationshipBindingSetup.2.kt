package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipBindingSetupResponse

/**
 * This has the same shape as activation. spaceId goes out as currentSpaceId, proposalBindingId may
 * be null, and client exceptions propagate.
 */
class ApiCancelRelationshipBindingSetup(
    private val client: NativeAuthApiClient
) : suspend (
    NativeAuthSessionSnapshot,
    String,
    String?,
) -> NativeRelationshipBindingSetupResponse {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        spaceId: String,
        proposalBindingId: String?
    ): NativeRelationshipBindingSetupResponse {
        return client.cancelRelationshipBindingSetup(
            snapshot = snapshot,
            currentSpaceId = spaceId,
            proposalBindingId = proposalBindingId
        )
    }
}
