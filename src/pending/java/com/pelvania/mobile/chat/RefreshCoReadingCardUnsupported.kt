package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Card refresh is routed to unsupported; cardId and beatRefs are ignored.
 */
private class RefreshCoReadingCardUnsupported : suspend (NativeAuthSessionSnapshot, String, List<String>) -> NativeCoReadingCardMutationResponse {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, cardId: String, beatRefs: List<String>): NativeCoReadingCardMutationResponse = unsupported("refreshCoReadingCard")
}
