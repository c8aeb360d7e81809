package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/** Default unsupported creation operation retry. */
internal class RetryCreationOperationUnsupported :
    suspend (NativeAuthSessionSnapshot, String, Map<String, String>) -> Nothing {
  /**
   * Always fails since retrying a creation operation is not supported.
   * @param snapshot authenticated session snapshot.
   * @param id identifier of the creation operation to retry.
   * @param idempotencyKey map argument (ignored).
   * @return never returns.
   */
  override suspend fun invoke(
    snapshot: NativeAuthSessionSnapshot,
    id: String,
    idempotencyKey: Map<String, String>,
  ): Nothing {
    // Neither id nor the map is read. Because the return type is Nothing, this call can never
    // complete normally.
    unsupported("retryCreationOperation")
  }
}
