package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/** Adapter that forwards to the wrapped retry call, dropping the map argument. */
private class RetryCallWrapper(private val retryCall: suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String) -> String?) :
    suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String, Map<String, String>) -> String? {
  /**
   * Delegates to the underlying retry function.
   * @param snapshot authenticated session snapshot.
   * @param kind content kind passed through to the retry call.
   * @param id string argument passed through to the retry call.
   * @param headers map argument (ignored).
   * @return the result of the retry call.
   */
  override suspend fun invoke(
    snapshot: NativeAuthSessionSnapshot,
    kind: PrivateSavedContentKind,
    id: String,
    headers: Map<String, String>,
  ): String? {
    // The map is dropped here, so entries a caller puts in it never reach retryCall. This lets a
    // three-argument call fill the four-argument slot.
    return retryCall(snapshot, kind, id)
  }
}
