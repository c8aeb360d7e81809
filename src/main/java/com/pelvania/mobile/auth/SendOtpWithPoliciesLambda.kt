/*
 * A suspending function that requests a one-time code in the same way as SendOtpLambda, but also
 * passes a list of consent policies to the three-argument sendOtp overload.
 */
package com.pelvania.mobile.auth

private class SendOtpWithPoliciesLambda(
    private val client: com.pelvania.mobile.auth.PlatformPelvaniaAuthClient,
) : suspend (String, String, List<com.pelvania.mobile.auth.NativeAccountConsentPolicy>) -> com.pelvania.mobile.auth.NativeOtpChallenge {
    /**
     * The consent list reaches the client exactly as given; an empty list is neither replaced nor
     * checked here.
     */
    override suspend operator fun invoke(
        email: String,
        purpose: String,
        consents: List<com.pelvania.mobile.auth.NativeAccountConsentPolicy>,
    ) = client.sendOtp(email, purpose, consents)
}
