package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class LifeRefreshSessionCall(
  private val apiClient: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
  /**
   * The refreshed snapshot is only returned; this class never saves it, so storing it is up to the
   * caller.
   */
  override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot =
    apiClient.refreshSession(snapshot)
}
