/*
 * Holds a session queued for revocation and the epoch-millisecond time it was recorded.
 */
package com.pelvania.mobile.auth

data class PendingSessionRevokeRecord(
    val session: NativeAuthSessionSnapshot,
    val recordedAtEpochMs: Long = 0L,
)
