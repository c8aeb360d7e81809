/*
 * Wraps the session store's read as a function that returns the stored snapshot, or null, on each
 * call.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class SessionReadRef(
  private val store: NativeAuthSessionStore,
) : () -> NativeAuthSessionSnapshot? {
  override fun invoke(): NativeAuthSessionSnapshot? = store.read()
}
