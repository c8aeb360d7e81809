package com.pelvania.mobile.auth

/**
 * Dispatches password reset through the platform client, failing as unsupported
 * when none is available.
 */
internal fun resetPasswordAction(
  platformPelvaniaAuthClient: PlatformPelvaniaAuthClient?,
): suspend (String, String, String, String, NativeAuthSessionSnapshot) -> NativePasswordResetResult =
  { identifier, emailVerificationToken, password, passwordConfirm, deviceSession ->
    val tx = platformPelvaniaAuthClient
    if (tx == null) {
      // unsupported must never return, because tx.resetPassword compiles only if this branch ends
      // the lambda, smart-casting tx to non-null.
      unsupported("resetPassword")
    }
    tx.resetPassword(identifier, emailVerificationToken, password, passwordConfirm, deviceSession)
  }
