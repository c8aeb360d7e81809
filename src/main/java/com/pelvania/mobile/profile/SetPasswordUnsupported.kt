/*
 * Ignores the snapshot and both password arguments, and reports setPassword as unsupported.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private suspend fun setPasswordUnsupported(snapshot: NativeAuthSessionSnapshot, password: String, confirmPassword: String) {
  unsupported("setPassword")
}
