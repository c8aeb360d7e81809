/*
 * Requests a relationship pet source disposition given a session snapshot, a relationship or space
 * id, a pet id and a disposition string. There are three forms: a placeholder class that never
 * returns normally, a top-level suspend function that takes the client explicitly, and a class
 * that holds its client. The last two forward the arguments in the same order and return the
 * client's disposition result.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipPetSourceDisposition

/**
 * Because invoke is typed Nothing, any call to this class never returns normally.
 */
class SetRelationshipPetSourceDisposition :
    suspend (NativeAuthSessionSnapshot, String, String, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        first: String,
        second: String,
        third: String,
    ): Nothing = unsupported("setRelationshipPetSourceDisposition")
}

/**
 * The client is passed in as a parameter, so no instance is needed; the call is otherwise
 * identical to ApiSetRelationshipPetSourceDisposition.
 */
suspend fun setRelationshipPetSourceDisposition(
    apiClient: NativeAuthApiClient,
    snapshot: NativeAuthSessionSnapshot,
    relationshipUuid: String,
    sourcePetUuid: String,
    sourceDisposition: String,
): NativeRelationshipPetSourceDisposition =
    apiClient.setRelationshipPetSourceDisposition(
        snapshot,
        relationshipUuid,
        sourcePetUuid,
        sourceDisposition,
    )

class ApiSetRelationshipPetSourceDisposition(
    private val client: NativeAuthApiClient
) : suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
    String,
) -> NativeRelationshipPetSourceDisposition {
    // leavingSpaceId fills the same position that relationshipUuid fills in the top-level function
    // above.
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        leavingSpaceId: String,
        petId: String,
        disposition: String
    ): NativeRelationshipPetSourceDisposition {
        return client.setRelationshipPetSourceDisposition(
            snapshot,
            leavingSpaceId,
            petId,
            disposition
        )
    }
}
