/*
 * Never yields a refreshed snapshot, because the unsupported call ends every invocation.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private suspend fun refreshSessionUnsupported(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot {
  unsupported("refreshSession")
}
