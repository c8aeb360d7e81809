/*
 * Wraps the API client's refreshSession as a suspending callable that takes a snapshot and returns
 * the refreshed snapshot the client produces.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class RefreshSessionReference(
  private val receiver: NativeAuthApiClient,
) {
  suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot =
    receiver.refreshSession(snapshot)
}
