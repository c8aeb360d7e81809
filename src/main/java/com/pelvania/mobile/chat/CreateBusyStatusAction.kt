/*
 * Suspending action that ignores its inputs and calls unsupported; the String body has no return,
 * so that call never completes normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class CreateBusyStatusAction : suspend (NativeAuthSessionSnapshot, String, String) -> String {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, key: String, value: String): String {
        unsupported("createBusyStatus")
    }
}
