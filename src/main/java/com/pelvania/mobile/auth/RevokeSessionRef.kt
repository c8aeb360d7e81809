/*
 * Binds the client's revokeSession; callers receive Unit, so revocation yields no snapshot.
 */
package com.pelvania.mobile.auth

internal fun revokeSessionRef(
  platformPelvaniaAuthClient: PlatformPelvaniaAuthClient,
): suspend (NativeAuthSessionSnapshot) -> Unit =
  platformPelvaniaAuthClient::revokeSession
