/*
 * Exposes relationship binding activation as a suspend function of a session snapshot and two
 * strings. The placeholder class never returns normally. The client-backed class passes its
 * arguments to the client in order and returns the client's activation response.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipBindingActivationResponse

/**
 * Because invoke is typed Nothing, a call to this class never returns normally.
 */
class ActivateRelationshipBinding : suspend (NativeAuthSessionSnapshot, String, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        first: String,
        second: String,
    ): Nothing = unsupported("activateRelationshipBinding")
}

class ApiActivateRelationshipBinding(
    private val client: NativeAuthApiClient
) : suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
) -> NativeRelationshipBindingActivationResponse {
    /**
     * The second and third arguments are the space id and idempotency key, in the same order the
     * client takes them.
     */
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        spaceId: String,
        idempotencyKey: String
    ): NativeRelationshipBindingActivationResponse {
        return client.activateRelationshipBinding(
            snapshot,
            spaceId,
            idempotencyKey
        )
    }
}
