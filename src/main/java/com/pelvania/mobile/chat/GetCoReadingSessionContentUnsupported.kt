/*
 * A session-content function value that does no work. Each call passes only the name
 * getCoReadingSessionContent to unsupported and ignores both the snapshot and the session id.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse

private class GetCoReadingSessionContentUnsupported : suspend (NativeAuthSessionSnapshot, String) -> NativeCoReadingCanonicalSessionContentResponse {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, sessionId: String): NativeCoReadingCanonicalSessionContentResponse = unsupported("getCoReadingSessionContent")
}
