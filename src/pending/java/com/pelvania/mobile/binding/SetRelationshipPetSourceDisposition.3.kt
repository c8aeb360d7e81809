package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipPetSourceDisposition

class ApiSetRelationshipPetSourceDisposition(
    private val client: NativeAuthApiClient
) : suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
    String,
) -> NativeRelationshipPetSourceDisposition {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        leavingSpaceId: String,
        petId: String,
        disposition: String
    ): NativeRelationshipPetSourceDisposition {
        // The leaving space is what the client receives as currentSpaceId. petId and disposition
        // pass through without checks here.
        return client.setRelationshipPetSourceDisposition(
            snapshot = snapshot,
            currentSpaceId = leavingSpaceId,
            petId = petId,
            disposition = disposition
        )
    }
}
