/*
 * Profile lookup that ignores its snapshot and always calls unsupported instead.
 */
package com.pelvania.mobile.auth

internal val unsupportedGetAccountProfile: suspend (NativeAuthSessionSnapshot) -> NativeAccountProfile =
  { unsupported("getAccountProfile") }
