package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipPetProposalVersion

class ApiConfirmRelationshipPetProposal(
    private val client: NativeAuthApiClient
) : suspend (
    NativeAuthSessionSnapshot,
    String,
    Int,
    String?,
) -> NativeRelationshipPetProposalVersion {
    /**
     * Callers invoke this through the function type, so arguments are positional. Keep the order
     * as snapshot, space id, expected version, idempotency key.
     */
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        spaceId: String,
        expectedVersion: Int,
        idempotencyKey: String?
    ): NativeRelationshipPetProposalVersion {
        return client.confirmRelationshipPetProposal(
            snapshot = snapshot,
            currentSpaceId = spaceId,
            expectedVersion = expectedVersion,
            idempotencyKey = idempotencyKey
        )
    }
}
