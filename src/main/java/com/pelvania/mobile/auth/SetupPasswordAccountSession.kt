/*
 * Calls the setup-password dependency directly, skipping setupPassword's checks, tracing and
 * saving.
 */
package com.pelvania.mobile.auth

suspend fun AuthSessionRepository.setupPasswordAccountSession(
    snapshot: NativeAuthSessionSnapshot,
    password: String,
): NativeAuthSessionSnapshot = setupPasswordCall(snapshot, password)
