package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/** Default unsupported quota query. */
internal class QuotaUnsupported : suspend (NativeAuthSessionSnapshot) -> Nothing {
  /**
   * Always fails since quota queries are not supported.
   * @param snapshot authenticated session snapshot.
   * @return never returns.
   */
  override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): Nothing {
    // The snapshot is never read, and this call never completes normally.
    unsupported("quota")
  }
}
