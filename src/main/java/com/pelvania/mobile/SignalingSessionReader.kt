/*
 * Reads the stored auth session on each call and returns null whenever the store does.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class SignalingSessionReader(
  private val store: NativeAuthSessionStore,
) : () -> NativeAuthSessionSnapshot? {
  override fun invoke(): NativeAuthSessionSnapshot? = store.read()
}
