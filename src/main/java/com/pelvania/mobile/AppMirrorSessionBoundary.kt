/*
 * Decides whether mirrored app state must be cleared across a session change. It uses trimmed
 * account ids and, when there is no previous account, the account that owns the persisted mirror.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal fun shouldClearAppMirrorForSessionBoundary(
    previousSession: NativeAuthSessionSnapshot?,
    nextSession: NativeAuthSessionSnapshot?,
    persistedMirrorAccountId: String? = null,
    persistedMirrorHasState: Boolean = false
): Boolean {
    val previousAccountId = previousSession?.accountId?.trim().orEmpty()
    val nextAccountId = nextSession?.accountId?.trim().orEmpty()
    // Signing out, or a blank next id, always clears.
    if (nextAccountId.isEmpty()) {
        return true
    }
    if (previousAccountId.isNotEmpty()) {
        return previousAccountId != nextAccountId
    }
    if (!persistedMirrorHasState) {
        return false
    }
    val persistedAccountId = persistedMirrorAccountId?.trim().orEmpty()
    // Example: persisted "a" and next "a" keep the mirror; a blank persisted id clears it.
    return !(persistedAccountId.isNotEmpty() && persistedAccountId == nextAccountId)
}
