/*
 * Wraps the session store's save as a function that hands each snapshot it receives to that store.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class SessionSaveRef(
  private val store: NativeAuthSessionStore,
) : (NativeAuthSessionSnapshot) -> Unit {
  override fun invoke(snapshot: NativeAuthSessionSnapshot) {
    store.save(snapshot)
  }
}
