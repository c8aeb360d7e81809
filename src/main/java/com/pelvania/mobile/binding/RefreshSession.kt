/*
 * Suspends while the API client refreshes the given session, then returns the snapshot the client
 * gives back.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

suspend fun refreshSession(
  apiClient: NativeAuthApiClient,
  snapshot: NativeAuthSessionSnapshot,
): NativeAuthSessionSnapshot = apiClient.refreshSession(snapshot)
