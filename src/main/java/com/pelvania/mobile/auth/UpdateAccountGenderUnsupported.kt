/*
 * Gender update that ignores both arguments and always calls unsupported.
 */
package com.pelvania.mobile.auth

internal val unsupportedUpdateAccountGender: suspend (NativeAuthSessionSnapshot, String) -> NativeAuthSessionSnapshot =
  { _, _ -> unsupported("updateAccountGender") }
