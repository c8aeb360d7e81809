/*
 * Returns whatever the store reads, including null, so callers must handle a missing saved state.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.CallStateStore
import com.pelvania.mobile.call.NativeCallState

/** Reads the locally persisted call state. */
internal class SavedCallStateReader(private val store: CallStateStore) : () -> NativeCallState? {
  override fun invoke(): NativeCallState? {
    return store.read()
  }
}
