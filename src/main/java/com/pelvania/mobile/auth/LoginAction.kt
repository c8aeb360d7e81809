package com.pelvania.mobile.auth

/** Password login forwarded to the platform client. */
internal fun loginAction(
  platformPelvaniaAuthClient: PlatformPelvaniaAuthClient,
): suspend (String, String, NativeAuthSessionSnapshot, List<NativeAccountConsentPolicy>) -> NativePasswordLoginResult =
  { identifier, password, deviceSession, consentPolicies ->
    platformPelvaniaAuthClient.login(identifier, password, deviceSession, consentPolicies)
  }
