/*
 * Suspending detail lookup that ignores its inputs; as the nullable result is never returned, the
 * unsupported call cannot complete normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class GetMediatorSessionDetailAction : suspend (NativeAuthSessionSnapshot, String) -> String? {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, key: String): String? {
        unsupported("getMediatorSessionDetail")
    }
}
