/*
 * Adapts a session store's read into a no-argument function that returns the stored snapshot, or
 * null when the store yields none.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class ReadSessionReference(
  private val receiver: NativeAuthSessionStore,
) : () -> NativeAuthSessionSnapshot? {
  override fun invoke(): NativeAuthSessionSnapshot? =
    receiver.read()
}
