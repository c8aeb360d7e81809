/*
 * Suspending pass-through that returns the consent policies the auth session view model reports as
 * required.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.AuthSessionViewModel
import com.pelvania.mobile.auth.NativeAccountConsentPolicy

internal suspend fun fetchRequiredAccountConsentPolicies(
    authSessionViewModel: AuthSessionViewModel,
): List<NativeAccountConsentPolicy> = authSessionViewModel.requiredAccountConsentPolicies()
