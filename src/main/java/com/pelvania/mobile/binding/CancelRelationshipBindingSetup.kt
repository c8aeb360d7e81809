/*
 * Offers binding setup cancellation as a suspend function of a session snapshot, a space id and an
 * idempotency key. The first class is a placeholder whose Nothing result means it never returns
 * normally. The second class forwards all three arguments unchanged to the client and returns its
 * setup response.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipBindingSetupResponse

class CancelRelationshipBindingSetup : suspend (NativeAuthSessionSnapshot, String, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        first: String,
        second: String,
    ): Nothing = unsupported("cancelRelationshipBindingSetup")
}

class ApiCancelRelationshipBindingSetup(
    private val client: NativeAuthApiClient
) : suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
) -> NativeRelationshipBindingSetupResponse {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        spaceId: String,
        idempotencyKey: String
    ): NativeRelationshipBindingSetupResponse {
        return client.cancelRelationshipBindingSetup(
            snapshot,
            spaceId,
            idempotencyKey
        )
    }
}
