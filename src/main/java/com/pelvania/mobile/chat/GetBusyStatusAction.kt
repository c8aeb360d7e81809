/*
 * Suspending lookup that ignores its session and key; with no return in the nullable-String body,
 * unsupported never completes normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class GetBusyStatusAction : suspend (NativeAuthSessionSnapshot, String) -> String? {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, key: String): String? {
        unsupported("getBusyStatus")
    }
}
