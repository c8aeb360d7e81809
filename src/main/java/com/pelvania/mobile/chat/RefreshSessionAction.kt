/*
 * Suspending refresh step that ignores the given snapshot; the body has no return, so unsupported
 * never completes normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class RefreshSessionAction : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot {
        unsupported("refreshSession")
    }
}
