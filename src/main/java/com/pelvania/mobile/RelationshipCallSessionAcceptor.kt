/*
 * Accepts a call session by getting the auth API client from the callbacks, resolving relationship
 * headers, and passing the snapshot, id and headers to acceptCallSession.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession
import com.pelvania.mobile.call.NativeCallRuntimeCallbacks

/** Accepts a call session with the resolved relationship call headers. */
internal class RelationshipCallSessionAcceptor(private val callbacks: NativeCallRuntimeCallbacks) :
    suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession {
  override suspend fun invoke(
      snapshot: NativeAuthSessionSnapshot,
      callSessionId: String,
  ): NativeCallSession {
    val client = callbacks.requireNativeAuthApiClient()
    // Headers are resolved from the snapshot and call session id, not from a space id as when
    // creating.
    val authority =
        callbacks.resolveRelationshipCallHeaders(snapshot, callSessionId)
    return client
        .acceptCallSession(
            snapshot,
            callSessionId,
            authority,
        )
  }
}
