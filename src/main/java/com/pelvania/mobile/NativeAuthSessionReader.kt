/*
 * Reads the stored native auth session snapshot on each call, passing through a null result.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class NativeAuthSessionReader(private val receiver: NativeAuthSessionStore) : () -> NativeAuthSessionSnapshot? {
  override fun invoke(): NativeAuthSessionSnapshot? = receiver.read()
}
