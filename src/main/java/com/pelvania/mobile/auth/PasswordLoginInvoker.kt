/*
 * Adapts a five-argument password login to an injected three-argument suspend function, forwarding
 * email, password and snapshot unchanged while consentPolicies is accepted but never passed on.
 */
package com.pelvania.mobile.auth

private class PasswordLoginInvoker(
    private val passwordLoginCall: suspend (
        email: String,
        password: String,
        snapshot: NativeAuthSessionSnapshot,
    ) -> NativePasswordLoginResult,
) {
    suspend operator fun invoke(
        email: String,
        password: String,
        snapshot: NativeAuthSessionSnapshot,
        @Suppress("UNUSED_PARAMETER")
        consentPolicies: List<NativeAccountConsentPolicy>,
    ): NativePasswordLoginResult {
        return passwordLoginCall(email, password, snapshot)
    }
}
