/*
 * Profile update that ignores all three arguments and always calls unsupported.
 */
package com.pelvania.mobile.auth

internal val unsupportedUpdateAccountProfile:
  suspend (NativeAuthSessionSnapshot, String?, String?) -> NativeAuthSessionSnapshot =
  { _, _, _ -> unsupported("updateAccountProfile") }
