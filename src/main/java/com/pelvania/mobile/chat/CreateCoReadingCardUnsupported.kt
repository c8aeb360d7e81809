/*
 * A card-creation function value that does no work. Each call passes only the name
 * createCoReadingCard to unsupported and ignores the snapshot, session id and idempotency key.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse

private class CreateCoReadingCardUnsupported : suspend (NativeAuthSessionSnapshot, String, String) -> NativeCoReadingCanonicalCardMutationResponse {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, sessionId: String, idempotencyKey: String): NativeCoReadingCanonicalCardMutationResponse = unsupported("createCoReadingCard")
}
