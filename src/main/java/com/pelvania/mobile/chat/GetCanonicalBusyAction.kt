/*
 * Suspending read that ignores session and key; the String? body has no return, so the unsupported
 * call never completes normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class GetCanonicalBusyAction : suspend (NativeAuthSessionSnapshot, String) -> String? {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, key: String): String? {
        unsupported("getCanonicalBusy")
    }
}
