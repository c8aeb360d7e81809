package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession
import com.pelvania.mobile.call.NativeCallRuntimeCallbacks
import com.pelvania.mobile.mirror.AppMirrorStore

/** Creates a call session with the peer's relationship authority headers and remembers that authority. */
internal class MainActivityInitializeAfterCreate45(
    private val runtimeAppMirrorStore: AppMirrorStore,
    private val callbacks: NativeCallRuntimeCallbacks,
) : suspend (NativeAuthSessionSnapshot, String, String, String?) -> NativeCallSession {
  override suspend fun invoke(
      snapshot: NativeAuthSessionSnapshot,
      peerId: String,
      callId: String,
      mediaType: String?,
  ): NativeCallSession {
    // Read first so the same headers are sent to createCallSession and remembered afterwards.
    val authority =
        runtimeAppMirrorStore
            .read()
            .requireRelationshipAuthorityHeaders(peerId)
    // The fourth parameter of createCallSession keeps its default value.
    val created =
        callbacks
            .requireNativeAuthApiClient()
            .createCallSession(
            snapshot,
            peerId,
            callId,
            coReadingSessionId = mediaType,
            headers = authority,
        )
    // Reached only after createCallSession returns, keyed by the new session id, so nothing is
    // remembered if creation throws.
    callbacks.rememberRelationshipCallAuthority(
        snapshot.accountId,
        created.id,
        peerId,
        authority,
    )
    return created
  }
}
