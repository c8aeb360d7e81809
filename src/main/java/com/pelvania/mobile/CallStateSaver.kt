/*
 * Turns the store's plain save into a (NativeCallState) -> Unit function, so callers get no
 * success flag back.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.CallStateStore
import com.pelvania.mobile.call.NativeCallState

/** Persists call state observations. */
internal class CallStateSaver(private val store: CallStateStore) : (NativeCallState) -> Unit {
  override fun invoke(state: NativeCallState) {
    store.save(state)
  }
}
