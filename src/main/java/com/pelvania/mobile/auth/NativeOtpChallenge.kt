/*
 * Holds an OTP challenge; id, purpose, masked phone and expiry are required, while retry, delivery
 * and debug fields default to null.
 */
package com.pelvania.mobile.auth

data class NativeOtpChallenge(
    val challengeId: String,
    val purpose: String,
    val phoneNumberMasked: String,
    val expiresAt: String,
    val retryAfterSeconds: Int? = null,
    val deliveryChannel: String? = null,
    val deliveryProvider: String? = null,
    val debugOtpCode: String? = null,
)
