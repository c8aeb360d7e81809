/*
 * Calls repository.setupPasswordCall with the snapshot and password. completeRegistrationSession
 * runs this inside a token-refresh retry.
 */
package com.pelvania.mobile.auth

internal suspend fun setupPasswordSession(
    repository: AuthSessionRepository,
    snapshot: NativeAuthSessionSnapshot,
    password: String,
): NativeAuthSessionSnapshot = repository.setupPasswordCall(snapshot, password)
