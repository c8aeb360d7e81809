package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Session creation is routed to unsupported; bookId and idempotencyKey are ignored.
 */
private class CreateCoReadingSessionUnsupported : suspend (NativeAuthSessionSnapshot, String, String) -> NativeCoReadingSessionResponse {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, bookId: String, idempotencyKey: String): NativeCoReadingSessionResponse = unsupported("createCoReadingSession")
}
