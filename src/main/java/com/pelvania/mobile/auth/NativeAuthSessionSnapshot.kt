/*
 * Holds one signed-in session's tokens, expiry strings, account and profile fields and its raw
 * JSON as an immutable value whose two derived properties read only the token fields.
 */
package com.pelvania.mobile.auth

data class NativeAuthSessionSnapshot(
    val baseUrl: String,
    val accessToken: String,
    val refreshToken: String,
    val accountId: String,
    val endpointId: String,
    val expiresAt: String,
    val refreshExpiresAt: String,
    val authStage: NativeAuthStage,
    val displayName: String? = null,
    val phoneNumber: String? = null,
    val avatarUrl: String? = null,
    val gender: String? = null,
    val birthDate: String? = null,
    val productProfileStatus: NativeProductProfileStatus? = null,
    val rawJson: String,
    val authProvider: String = "native_auth",
    val sessionId: String? = null,
    val installationId: String? = null,
    val sessionClass: String? = null,
    val identityDomain: String? = null,
    val productId: String? = null,
    val appId: String? = null,
    val accessMode: String? = null,
    val assuranceLevel: String? = null,
    val assuranceFirstFactor: String? = null,
    val tokenType: String? = null,
    val sameClassSessionReplaced: Boolean? = null,
    val registrationStatus: String? = null,
    val expiresIn: Long? = null,
) {
    /**
     * Recomputed on each read, so a copy made with a new accessToken returns the new value.
     */
    val sessionToken: String
        get() = accessToken

    /**
     * True only when both fields contain non-whitespace text; the expiry string is never parsed or
     * compared with the current time.
     */
    val supportsRefresh: Boolean
        get() = refreshToken.isNotBlank() && refreshExpiresAt.isNotBlank()
}
