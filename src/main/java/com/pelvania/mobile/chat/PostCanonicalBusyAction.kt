/*
 * Suspending action shaped like the authorized JSON post, yet it ignores session, key, value and
 * headers.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class PostCanonicalBusyAction : suspend (NativeAuthSessionSnapshot, String, String, Map<String, String>) -> String {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        key: String,
        value: String,
        headers: Map<String, String>,
    ): String {
        // No return follows in this String body, so unsupported never completes normally.
        unsupported("postCanonicalBusy")
    }
}
