/*
 * Suspending action that ignores its session and key and only passes its operation name to
 * unsupported.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class MarkCooldownReadyAction : suspend (NativeAuthSessionSnapshot, String) -> Unit {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, key: String) {
        unsupported("markCooldownReady")
    }
}
