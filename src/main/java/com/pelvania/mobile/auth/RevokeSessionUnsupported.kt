/*
 * Revoke-session handler that passes the operation name "revokeSession" to unsupported.
 */
package com.pelvania.mobile.auth

internal suspend fun revokeSessionUnsupported(
    snapshot: NativeAuthSessionSnapshot,
): Unit = unsupported("revokeSession")
