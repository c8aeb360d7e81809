/*
 * Reads the stored auth session on each call and passes a null result from the store straight
 * through.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class RealtimeSessionReader(
  private val store: NativeAuthSessionStore,
) : () -> NativeAuthSessionSnapshot? {
  override fun invoke(): NativeAuthSessionSnapshot? = store.read()
}
