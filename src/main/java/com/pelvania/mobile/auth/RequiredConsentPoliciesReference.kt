/*
 * Adapts PlatformPelvaniaAuthClient.requiredAccountConsentPolicies to a suspending supplier that
 * returns the client's list of consent policies as it is.
 */
package com.pelvania.mobile.auth

private class RequiredConsentPoliciesReference(private val receiver: com.pelvania.mobile.auth.PlatformPelvaniaAuthClient) : suspend () -> List<com.pelvania.mobile.auth.NativeAccountConsentPolicy> {
    override suspend operator fun invoke() = receiver.requiredAccountConsentPolicies()
}
