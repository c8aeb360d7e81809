package com.pelvania.mobile

import com.pelvania.mobile.call.CallStateStore

/** Removes the persisted call state. */
internal class CallStateClearer(private val store: CallStateStore) : () -> Unit {
  override fun invoke() {
    // Returns nothing; use the durable variant when the outcome matters.
    store.clear()
  }
}
