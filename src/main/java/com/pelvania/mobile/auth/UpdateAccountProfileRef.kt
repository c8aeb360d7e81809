/*
 * Binds the client's updateAccountProfile; both nullable String arguments pass through unchanged.
 */
package com.pelvania.mobile.auth

internal fun updateAccountProfileRef(
  platformPelvaniaAuthClient: PlatformPelvaniaAuthClient,
): suspend (NativeAuthSessionSnapshot, String?, String?) -> NativeAuthSessionSnapshot =
  platformPelvaniaAuthClient::updateAccountProfile
