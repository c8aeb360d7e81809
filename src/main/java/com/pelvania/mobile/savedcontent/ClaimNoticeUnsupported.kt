package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/** Default unsupported claim notice query. */
internal class ClaimNoticeUnsupported : suspend (NativeAuthSessionSnapshot) -> Nothing {
  /**
   * Always fails since claim notice queries are not supported.
   * @param snapshot authenticated session snapshot.
   * @return never returns.
   */
  override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): Nothing {
    // The snapshot goes unused, and the Nothing return type means control never comes back.
    unsupported("claimNotice")
  }
}
