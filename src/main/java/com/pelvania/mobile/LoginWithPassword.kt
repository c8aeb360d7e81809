/*
 * Runs a password login through the auth session view model. It publishes any resulting session to
 * the activity and flags pending profile hydration when the attempt throws.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAccountConsentPolicy
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativePasswordLoginResult

internal suspend fun MainActivity.loginWithPassword(
    email: String,
    password: String,
    challengeSession: NativeAuthSessionSnapshot?,
    consentPolicies: List<NativeAccountConsentPolicy>,
): NativePasswordLoginResult = try {
    val authSessionViewModel = getAuthSessionViewModel()
    authSessionViewModel.login(
        phoneNumber = email,
        password = password,
        currentSession = challengeSession,
        acceptedConsentPolicies = consentPolicies,
    ).also { result ->
        if (result is NativePasswordLoginResult.Session) {
            // Only a Session result updates the activity's session state; any other result is
            // returned without notifying the activity.
            handleAuthSessionChanged(result.session)
        }
    }
} catch (error: Exception) {
    markPendingProfileHydrationAfterAuthFailure(error)
    throw error
}
