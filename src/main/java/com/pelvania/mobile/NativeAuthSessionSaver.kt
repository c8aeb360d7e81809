/*
 * Saves a native auth session snapshot to the session store, exposed as a one-argument function.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class NativeAuthSessionSaver(private val receiver: NativeAuthSessionStore) : (NativeAuthSessionSnapshot) -> Unit {
  override fun invoke(p1: NativeAuthSessionSnapshot) = receiver.save(p1)
}
