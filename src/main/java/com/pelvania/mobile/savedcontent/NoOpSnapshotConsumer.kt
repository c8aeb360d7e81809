package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/** Snapshot consumer that does nothing. */
internal object NoOpSnapshotConsumer : (NativeAuthSessionSnapshot) -> Unit {
  /**
   * Does nothing.
   * @param it the session snapshot received (ignored).
   */
  override fun invoke(it: NativeAuthSessionSnapshot) = Unit
}
