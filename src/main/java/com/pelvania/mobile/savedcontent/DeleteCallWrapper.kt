package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/** Adapter that forwards every argument to the wrapped delete call. */
private class DeleteCallWrapper(private val deleteCall: suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String) -> String?) :
    suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String) -> String? {
  /**
   * Delegates to the underlying deletion function.
   * @param snapshot authenticated session snapshot.
   * @param kind content kind passed through to the delete call.
   * @param body string argument passed through to the delete call.
   * @return the result of the delete call.
   */
  override suspend fun invoke(
    snapshot: NativeAuthSessionSnapshot,
    kind: PrivateSavedContentKind,
    body: String,
  ): String? {
    // Arguments keep their order, and the result, null included, comes back unchanged. Any
    // exception thrown by deleteCall reaches the caller uncaught.
    return deleteCall(snapshot, kind, body)
  }
}
