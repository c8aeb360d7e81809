/*
 * A three-argument card-refresh function value with no revision or key parameters. Each call
 * passes only the name refreshCoReadingCard to unsupported and ignores the card id and beat refs.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse

private class RefreshCoReadingCardUnsupported : suspend (NativeAuthSessionSnapshot, String, List<String>) -> NativeCoReadingCanonicalCardMutationResponse {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, cardId: String, beatRefs: List<String>): NativeCoReadingCanonicalCardMutationResponse = unsupported("refreshCoReadingCard")
}
