/*
 * A callback that accepts a session snapshot and does nothing with it.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private object SessionSnapshotNoOp : (NativeAuthSessionSnapshot) -> Unit {
  override fun invoke(it: NativeAuthSessionSnapshot) = Unit
}
