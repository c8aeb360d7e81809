/*
 * Stands in for refreshing a session.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private object RefreshSessionStub {
    /**
     * The snapshot is not read; every call goes to unsupported.
     */
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
    ): NativeAuthSessionSnapshot {
        unsupported("refreshSession")
    }
}
