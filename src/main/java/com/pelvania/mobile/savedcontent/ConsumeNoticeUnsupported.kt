package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/** Default unsupported notice consumption. */
internal class ConsumeNoticeUnsupported : suspend (NativeAuthSessionSnapshot, String) -> Nothing {
  /**
   * Always fails since notice consumption is not supported.
   * @param snapshot authenticated session snapshot.
   * @param body string argument (ignored).
   * @return never returns.
   */
  override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, body: String): Nothing {
    // body is never read, so every notice fails alike. The call never completes normally.
    unsupported("consumeNotice")
  }
}
