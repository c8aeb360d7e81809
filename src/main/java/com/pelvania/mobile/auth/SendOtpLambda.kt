/*
 * A suspending two-argument function that forwards an email and a purpose to
 * PlatformPelvaniaAuthClient.sendOtp and returns the resulting one-time-code challenge.
 */
package com.pelvania.mobile.auth

private class SendOtpLambda(
    private val client: com.pelvania.mobile.auth.PlatformPelvaniaAuthClient,
) : suspend (String, String) -> com.pelvania.mobile.auth.NativeOtpChallenge {
    override suspend operator fun invoke(email: String, purpose: String) =
        client.sendOtp(email, purpose)
}
