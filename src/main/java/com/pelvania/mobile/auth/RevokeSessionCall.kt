/*
 * Calls unsupported("revokeSession") and discards its result; the snapshot argument goes unread.
 */
package com.pelvania.mobile.auth

private class RevokeSessionCall {
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER")
        snapshot: NativeAuthSessionSnapshot,
    ) {
        unsupported("revokeSession")
    }
}
