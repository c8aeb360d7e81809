/*
 * Suspending consent-policy provider that always returns an empty list.
 */
package com.pelvania.mobile.auth

internal suspend fun emptyConsentPolicies(): List<NativeAccountConsentPolicy> = emptyList()
