/*
 * A session listener that accepts any snapshot and does nothing with it.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object NoOpSessionListener : (NativeAuthSessionSnapshot) -> Unit {
  override fun invoke(snapshot: NativeAuthSessionSnapshot) {
  }
}
