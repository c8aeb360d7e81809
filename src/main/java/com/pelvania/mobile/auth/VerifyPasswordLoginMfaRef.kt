/*
 * Binds the client's verifyPasswordLoginMfa, forwarding three Strings then the snapshot in order.
 */
package com.pelvania.mobile.auth

internal fun verifyPasswordLoginMfaRef(
  platformPelvaniaAuthClient: PlatformPelvaniaAuthClient,
): suspend (String, String, String, NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot =
  platformPelvaniaAuthClient::verifyPasswordLoginMfa
