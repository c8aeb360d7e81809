package com.pelvania.mobile.auth

/** Used when no platform transport is available. */
internal val unsupportedLogin:
  suspend (String, String, NativeAuthSessionSnapshot, List<NativeAccountConsentPolicy>) -> NativePasswordLoginResult =
  { _, _, _, _ -> unsupported("login") }
