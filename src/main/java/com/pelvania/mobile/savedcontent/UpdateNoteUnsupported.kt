package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/** Default unsupported note update. */
internal class UpdateNoteUnsupported : suspend (NativeAuthSessionSnapshot, String, String) -> Nothing {
  /**
   * Always fails since note update is not supported.
   * @param snapshot authenticated session snapshot.
   * @param id first string argument (ignored).
   * @param body second string argument (ignored).
   * @return never returns.
   */
  override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, id: String, body: String): Nothing {
    // Neither string is read. With the Nothing return type, this call never returns normally.
    unsupported("updateNote")
  }
}
