/*
 * Hands each state to the store's durable save and returns the store's Boolean unchanged, unlike
 * CallStateSaver's Unit result.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.CallStateStore
import com.pelvania.mobile.call.NativeCallState

/** Durably persists the call state. */
internal class DurableCallStateSaver(private val store: CallStateStore) :
    (NativeCallState) -> Boolean {
  override fun invoke(state: NativeCallState): Boolean {
    return store.saveDurably(state)
  }
}
