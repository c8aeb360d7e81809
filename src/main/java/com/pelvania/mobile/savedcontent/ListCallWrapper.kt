package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/** Adapter that forwards to the wrapped list call, dropping the string argument. */
private class ListCallWrapper(private val listCall: suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind) -> String?) :
    suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String) -> String? {
  /**
   * Forwards to the list function, ignoring the body parameter.
   * @param snapshot authenticated session snapshot.
   * @param kind content kind to list.
   * @param body string argument (ignored).
   * @return the result of the list call.
   */
  override suspend fun invoke(
    snapshot: NativeAuthSessionSnapshot,
    kind: PrivateSavedContentKind,
    body: String,
  ): String? {
    // body is dropped, so calls differing only in body reach listCall identically. This lets a
    // two-argument list call fill a three-argument slot.
    return listCall(snapshot, kind)
  }
}
