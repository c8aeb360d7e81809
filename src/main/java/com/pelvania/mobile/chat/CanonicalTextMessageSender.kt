package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Adapts a two-argument JSON poster to the three-argument sender shape, so callers can pass
 * headers it never uses.
 */
internal class CanonicalTextMessageSender(
    private val postCanonicalTextMessageJson: suspend (NativeAuthSessionSnapshot, String) -> String,
) : suspend (NativeAuthSessionSnapshot, String, Map<String, String>) -> String {
    // The extra headers are not passed on; only the snapshot and payload are forwarded.
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        payloadJson: String,
        extraHeaders: Map<String, String>,
    ): String = postCanonicalTextMessageJson(snapshot, payloadJson)
}
