/*
 * Exposes pet proposal confirmation as a suspend function of a session snapshot, a space id, an
 * expected version and a key. The placeholder never returns normally. The client-backed class
 * forwards the arguments in order and returns the proposal version from the client.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipPetProposalVersion

class ConfirmRelationshipPetProposal : suspend (NativeAuthSessionSnapshot, String, Int, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        first: String,
        index: Int,
        second: String,
    ): Nothing = unsupported("confirmRelationshipPetProposal")
}

class ApiConfirmRelationshipPetProposal(
    private val client: NativeAuthApiClient
) : suspend (
    NativeAuthSessionSnapshot,
    String,
    Int,
    String?,
) -> NativeRelationshipPetProposalVersion {
    /**
     * Unlike the placeholder's signature, the idempotency key here may be null, and it is passed
     * on exactly as given.
     */
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        spaceId: String,
        expectedVersion: Int,
        idempotencyKey: String?
    ): NativeRelationshipPetProposalVersion {
        return client.confirmRelationshipPetProposal(
            snapshot,
            spaceId,
            expectedVersion,
            idempotencyKey
        )
    }
}
