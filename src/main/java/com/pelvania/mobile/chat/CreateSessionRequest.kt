/*
 * Turns the four-argument canonical create-session call into a one-argument suspend function. The
 * session, normalized draft id and requested mode are fixed when the object is built, and only the
 * idempotency key is supplied on each call.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse

internal class CreateSessionRequest(
    private val canonicalCall: suspend (
        session: NativeAuthSessionSnapshot,
        buddyDraftId: String,
        mode: String,
        idempotencyKey: String,
    ) -> NativeCoReadingCanonicalSessionMutationResponse,
    private val session: NativeAuthSessionSnapshot,
    private val normalizedDraftId: String,
    private val requestedMode: String,
) : suspend (String) -> NativeCoReadingCanonicalSessionMutationResponse {
    /**
     * The key is forwarded unchanged as the last argument, and any exception from the call
     * propagates to the caller.
     */
    override suspend fun invoke(key: String): NativeCoReadingCanonicalSessionMutationResponse {
        return canonicalCall(
            session,
            normalizedDraftId,
            requestedMode,
            key,
        )
    }
}
