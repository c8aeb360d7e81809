package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/** Default unsupported list operation. */
internal class ListUnsupported : suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind) -> Nothing {
  /**
   * Always fails since list operations are not supported.
   * @param snapshot authenticated session snapshot.
   * @param kind content kind to list.
   * @return never returns.
   */
  override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, kind: PrivateSavedContentKind): Nothing {
    // kind is ignored, so listing fails the same way for every content kind. The call never
    // returns normally.
    unsupported("list")
  }
}
