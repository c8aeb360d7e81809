package com.pelvania.mobile.auth

import java.time.LocalDate

/**
 * Needs both a 409 status and the message text; a null message counts as empty.
 */
private fun NativeAuthApiException.isEndpointAccountMismatch(): Boolean =
    statusCode == 409 && message.orEmpty().contains("endpoint account mismatch", ignoreCase = true)

private fun authFlowPasswordResetResultFields(result: NativePasswordResetResult): Map<String, String> =
    when (result) {
        NativePasswordResetResult.RequiresLogin -> mapOf("stage" to "requires_login")
        is NativePasswordResetResult.Session -> authFlowSessionFields(result.session)
    }

private fun unsupported(methodName: String): Nothing =
    throw UnsupportedOperationException("AuthSessionRepository missing dependency for $methodName")

/**
 * All five fields must be equal, so a session with a refreshed token no longer matches.
 */
private fun NativeAuthSessionSnapshot.matchesRevokeTarget(other: NativeAuthSessionSnapshot): Boolean =
    baseUrl == other.baseUrl &&
        accountId == other.accountId &&
        endpointId == other.endpointId &&
        accessToken == other.accessToken &&
        refreshToken == other.refreshToken

internal fun normalizeRegistrationSex(sex: String?): String? {
    val normalized = sex?.trim().orEmpty()
    if (normalized.isEmpty()) {
        return null
    }
    // Matching is case-sensitive, so "Male" is rejected.
    require(normalized in setOf("male", "female", "other", "prefer_not_to_say")) {
        "Unsupported registration sex."
    }
    return normalized
}

internal fun requireRegistrationBirthDate(birthDate: String) {
    val value = birthDate.trim()
    require(Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(value)) { "Invalid registration birth date." }
    // For example, 2023-02-30 passes the regex but fails parsing.
    val parsed = runCatching { LocalDate.parse(value) }.getOrNull()
    require(parsed != null) { "Invalid registration birth date." }
    // Accepts 1900-01-01 through today inclusive, with today taken in the system default zone.
    require(parsed >= LocalDate.of(1900, 1, 1)) { "Invalid registration birth date." }
    require(!parsed.isAfter(LocalDate.now())) { "Invalid registration birth date." }
}
