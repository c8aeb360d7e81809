/*
 * Returns the same snapshot, fixed at construction, on every call, rather than reading it from a
 * store.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class SessionSnapshotProvider(
  private val session: NativeAuthSessionSnapshot,
) : () -> NativeAuthSessionSnapshot {
  override fun invoke(): NativeAuthSessionSnapshot = session
}
