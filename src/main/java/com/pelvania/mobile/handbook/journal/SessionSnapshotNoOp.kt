/*
 * A snapshot consumer that ignores its argument and does nothing.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private object SessionSnapshotNoOp : (NativeAuthSessionSnapshot) -> Unit {
  override fun invoke(snapshot: NativeAuthSessionSnapshot) = Unit
}
