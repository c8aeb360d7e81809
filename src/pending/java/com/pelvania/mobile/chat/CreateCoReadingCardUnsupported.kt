package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Card creation is routed to unsupported; sessionId and idempotencyKey are ignored.
 */
private class CreateCoReadingCardUnsupported : suspend (NativeAuthSessionSnapshot, String, String) -> NativeCoReadingCardMutationResponse {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, sessionId: String, idempotencyKey: String): NativeCoReadingCardMutationResponse = unsupported("createCoReadingCard")
}
