/*
 * Saves a new session to the store and then tells the runtime callbacks that the session changed.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.call.NativeCallRuntimeCallbacks

internal class SessionPersister(
  private val store: NativeAuthSessionStore,
  private val callbacks: NativeCallRuntimeCallbacks,
) : (NativeAuthSessionSnapshot) -> Unit {
  override fun invoke(session: NativeAuthSessionSnapshot) {
    // Saving comes first, so the store already holds the new session when the change notification
    // runs.
    store.save(session)
    callbacks.notifySessionChanged(session)
  }
}
