/*
 * MFA verification that ignores all four arguments and always calls unsupported.
 */
package com.pelvania.mobile.auth

internal val unsupportedVerifyPasswordLoginMfa:
  suspend (String, String, String, NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot =
  { _, _, _, _ -> unsupported("verifyPasswordLoginMfa") }
