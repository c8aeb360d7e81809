/*
 * Suspending four-argument action that ignores session, key, value and extra; since the String
 * body lacks a return, unsupported never completes normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class EndBusyStatusAction : suspend (NativeAuthSessionSnapshot, String, String, String) -> String {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, key: String, value: String, extra: String): String {
        unsupported("endBusyStatus")
    }
}
