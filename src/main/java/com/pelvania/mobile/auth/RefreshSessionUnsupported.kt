/*
 * Session refresh that ignores the given snapshot and always calls unsupported.
 */
package com.pelvania.mobile.auth

internal val unsupportedRefreshSession: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot =
  { unsupported("refreshSession") }
