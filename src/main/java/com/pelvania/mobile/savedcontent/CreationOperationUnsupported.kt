package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/** Default unsupported creation operation retrieval. */
internal class CreationOperationUnsupported :
    suspend (NativeAuthSessionSnapshot, String) -> Nothing {
  /**
   * Always fails since creation operation retrieval is not supported.
   * @param snapshot authenticated session snapshot.
   * @param id identifier of the creation operation to query.
   * @return never returns.
   */
  override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, id: String): Nothing {
    // The invoke type is Nothing, so unsupported must be typed Nothing too. Every call fails
    // without returning, and id is never read.
    unsupported("getCreationOperation")
  }
}
