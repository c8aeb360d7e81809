/*
 * Binds the given client's getAccountProfile as a function that forwards each session snapshot.
 */
package com.pelvania.mobile.auth

internal fun getAccountProfileRef(
  platformPelvaniaAuthClient: PlatformPelvaniaAuthClient,
): suspend (NativeAuthSessionSnapshot) -> NativeAccountProfile =
  platformPelvaniaAuthClient::getAccountProfile
