/*
 * Empties the given call state store, with no return value.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.call.CallStateStore

fun clearCallState(store: CallStateStore) {
  store.clear()
}
