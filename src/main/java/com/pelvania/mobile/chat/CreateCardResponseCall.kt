/*
 * Wraps the card-creation request so that only the idempotency key is supplied at run time, and
 * everything else is captured when the wrapper is built.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse

/**
 * The entry source is sent as its rawValue string. A null resolvedSpaceId is passed through as
 * null.
 */
internal fun createCardResponseCall(
    canonicalCall: suspend (NativeAuthSessionSnapshot, String?, String, String) -> NativeCoReadingCanonicalCardMutationResponse,
    snapshot: NativeAuthSessionSnapshot,
    resolvedSpaceId: String?,
    entrySource: CoReadingEntrySource,
): suspend (String) -> NativeCoReadingCanonicalCardMutationResponse = { nextKey ->
    canonicalCall(
        snapshot,
        resolvedSpaceId,
        entrySource.rawValue,
        nextKey,
    )
}
