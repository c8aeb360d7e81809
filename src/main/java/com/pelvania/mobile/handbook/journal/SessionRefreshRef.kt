/*
 * Wraps the auth API client's session refresh as a suspend function that takes a snapshot and
 * returns the snapshot the client gives back.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class SessionRefreshRef(
  private val client: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
  override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot =
    client.refreshSession(snapshot)
}
