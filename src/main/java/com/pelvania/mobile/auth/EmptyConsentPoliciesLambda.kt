/*
 * A suspending supplier of consent policies that always returns an empty list and has no
 * suspension points.
 */
package com.pelvania.mobile.auth

private class EmptyConsentPoliciesLambda : suspend () -> List<com.pelvania.mobile.auth.NativeAccountConsentPolicy> {
    override suspend operator fun invoke() = emptyList<com.pelvania.mobile.auth.NativeAccountConsentPolicy>()
}
