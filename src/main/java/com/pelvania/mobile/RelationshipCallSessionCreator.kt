/*
 * Creates a call session for a space: it reads relationship authority headers from the app mirror
 * store, sends them with the create request through the callbacks' auth API client, then hands
 * account id, new session id, space id and headers to the callbacks.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession
import com.pelvania.mobile.call.NativeCallRuntimeCallbacks
import com.pelvania.mobile.mirror.AppMirrorStore

/** Creates a call session with the space's relationship authority headers and remembers that authority. */
internal class RelationshipCallSessionCreator(
    private val runtimeAppMirrorStore: AppMirrorStore,
    private val callbacks: NativeCallRuntimeCallbacks,
) : suspend (NativeAuthSessionSnapshot, String, String, String?) -> NativeCallSession {
  override suspend fun invoke(
      snapshot: NativeAuthSessionSnapshot,
      spaceId: String,
      mediaMode: String,
      coReadingSessionId: String?,
  ): NativeCallSession {
    // Headers come from the mirror's current snapshot at call time, before any network request is
    // made.
    val authority =
        runtimeAppMirrorStore
            .read()
            .requireRelationshipAuthorityHeaders(spaceId)
    // The fourth parameter of createCallSession keeps its default value.
    val created =
        callbacks
            .requireNativeAuthApiClient()
            .createCallSession(
            snapshot,
            spaceId,
            mediaMode,
            coReadingSessionId = coReadingSessionId,
            headers = authority,
        )
    // Runs only after createCallSession returns, since it needs the new session's id.
    callbacks.rememberRelationshipCallAuthority(
        snapshot.accountId,
        created.id,
        spaceId,
        authority,
    )
    return created
  }
}
