/*
 * Password setup that ignores both arguments and always calls unsupported.
 */
package com.pelvania.mobile.auth

internal val unsupportedSetupPassword: suspend (NativeAuthSessionSnapshot, String) -> NativeAuthSessionSnapshot =
  { _, _ -> unsupported("setupPassword") }
