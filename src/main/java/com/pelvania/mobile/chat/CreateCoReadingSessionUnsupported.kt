/*
 * A session-creation function value that does no work. Each call passes only the name
 * createCoReadingSession to unsupported and ignores the snapshot, book id and idempotency key.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse

private class CreateCoReadingSessionUnsupported : suspend (NativeAuthSessionSnapshot, String, String) -> NativeCoReadingCanonicalSessionMutationResponse {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, bookId: String, idempotencyKey: String): NativeCoReadingCanonicalSessionMutationResponse = unsupported("createCoReadingSession")
}
