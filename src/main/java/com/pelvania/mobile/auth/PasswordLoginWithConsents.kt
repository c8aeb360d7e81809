/*
 * Passes the phone number, password, current session and accepted consent policies, in that order,
 * to the repository's passwordLoginWithConsentsCall. It returns that call's result unchanged.
 */
package com.pelvania.mobile.auth

internal suspend fun passwordLoginWithConsents(
    repository: AuthSessionRepository,
    phoneNumber: String,
    password: String,
    currentSession: NativeAuthSessionSnapshot,
    acceptedConsentPolicies: List<NativeAccountConsentPolicy>,
): NativePasswordLoginResult = repository.passwordLoginWithConsentsCall(
    phoneNumber,
    password,
    currentSession,
    acceptedConsentPolicies,
)
