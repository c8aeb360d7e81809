package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/** Default unsupported session refresh. */
private class RefreshSessionUnsupported : suspend (NativeAuthSessionSnapshot) -> Nothing {
  /**
   * Always fails since session refresh is not supported.
   * @param snapshot authenticated session snapshot.
   * @return never returns.
   */
  override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): Nothing {
    // No refresh is attempted and the snapshot is untouched. The call never completes normally.
    unsupported("refreshSession")
  }
}
