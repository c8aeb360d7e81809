package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Content lookup is routed to unsupported; the sessionId argument is ignored.
 */
private class GetCoReadingSessionContentUnsupported : suspend (NativeAuthSessionSnapshot, String) -> NativeCoReadingSessionContentResponse {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, sessionId: String): NativeCoReadingSessionContentResponse = unsupported("getCoReadingSessionContent")
}
