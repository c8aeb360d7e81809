/*
 * Binds the client's setupPassword, passing the snapshot then the String unchanged.
 */
package com.pelvania.mobile.auth

internal fun setupPasswordRef(
  platformPelvaniaAuthClient: PlatformPelvaniaAuthClient,
): suspend (NativeAuthSessionSnapshot, String) -> NativeAuthSessionSnapshot =
  platformPelvaniaAuthClient::setupPassword
