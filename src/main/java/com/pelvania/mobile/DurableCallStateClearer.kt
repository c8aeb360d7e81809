package com.pelvania.mobile

import com.pelvania.mobile.call.CallStateStore

/** Durably clears the persisted call state. */
internal class DurableCallStateClearer(private val store: CallStateStore) : () -> Boolean {
  override fun invoke(): Boolean {
    // Passes the store's Boolean through unchanged for the caller to check.
    return store.clearDurably()
  }
}
