/*
 * Adapts a session store's save into a one-argument function, so callers can persist a snapshot
 * without holding the store itself.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class SaveSessionReference(
  private val receiver: NativeAuthSessionStore,
) : (NativeAuthSessionSnapshot) -> Unit {
  override fun invoke(snapshot: NativeAuthSessionSnapshot) {
    receiver.save(snapshot)
  }
}
