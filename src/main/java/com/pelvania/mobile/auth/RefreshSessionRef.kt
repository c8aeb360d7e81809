/*
 * Refresh function bound to one client; it returns whatever snapshot that client produces.
 */
package com.pelvania.mobile.auth

internal fun refreshSessionRef(
  platformPelvaniaAuthClient: PlatformPelvaniaAuthClient,
): suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot =
  platformPelvaniaAuthClient::refreshSession
