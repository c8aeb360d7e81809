/*
 * Exposes the repository's session refresh as a suspend function value that takes the current
 * snapshot and returns the refreshed one.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.AuthSessionRepository
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class SessionRefresher(
  private val repository: AuthSessionRepository,
) : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
  override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot =
    repository.refreshSession(snapshot)
}
