package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonBoolean
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.platform.sdk.consent.PelvaniaConsentRegistryItem
import com.platform.sdk.core.PlatformSdkException
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val CONTRACT_MAX_BOUND_IDENTIFIER_LENGTH = 160
private const val CONTRACT_MIN_CHALLENGE_ID_LENGTH = 16
private const val PELVANIA_ANDROID_APP_ID = "pelvania-android"
private const val PELVANIA_IDENTITY_DOMAIN = "pelvania"
private const val PELVANIA_MOBILE_SESSION_CLASS = "mobile"
private const val PELVANIA_PRODUCT_ID = "pelvania"
private const val PLATFORM_NATIVE_AUTH_PROVIDER_LABEL = "account-pelvania-native-auth-v3"
private const val PRIVACY_POLICY_CONSENT_CODE = "privacy_policy"
private const val USER_AGREEMENT_CONSENT_CODE = "user_agreement"
private const val PRIVACY_POLICY_SCOPE = "privacy"
private const val USER_AGREEMENT_SCOPE = "legal"

private val OTP_RETRYABLE_HTTP_STATUS_CODES = setOf(408, 425, 429)
private val PELVANIA_WEAK_PASSWORDS = setOf(
    "password1",
    "password123",
    "12345678a",
    "qwerty123",
    "abc123456",
    "11111111a"
)

// Policies are joined with the unit separator, their fields with the record separator.
private fun List<NativeAccountConsentPolicy>.consentMetadataFingerprint(): String {
    // Sorting by scope then consent code makes the fingerprint independent of input order. Hashes
    // are lowercased so hex case alone never changes it.
    return sortedWith(compareBy<NativeAccountConsentPolicy> { item -> item.scope }
        .thenBy { item -> item.consentCode })
        .joinToString(separator = "\u001F") { item ->
            listOf(
                item.productId,
                item.scope,
                item.consentCode,
                item.policyVersion,
                item.policyBodySha256.lowercase(Locale.ROOT),
                item.effectiveAt,
                item.required.toString()
            ).joinToString(separator = "\u001E")
        }
}

private fun List<PelvaniaConsentRegistryItem>.requireLatestPolicy(
    scope: String,
    consentCode: String,
    now: Instant
): PelvaniaConsentRegistryItem {
    // Only required Pelvania items already in effect at now qualify. && short-circuits, so
    // timestamps are parsed only for items whose other fields match. A malformed one throws rather
    // than being skipped.
    val latest = asSequence()
        .filter { item ->
            item.productId() == PELVANIA_PRODUCT_ID &&
                item.required() &&
                item.scope() == scope &&
                item.consentCode() == consentCode &&
                !parsePolicyTimestamp(item.effectiveAt()).isAfter(now)
        }
        .maxWithOrNull(
            compareBy<PelvaniaConsentRegistryItem> { item -> parsePolicyTimestamp(item.effectiveAt()) }
                .thenBy { item -> item.policyVersion() }
        )
    // No qualifying item is an IllegalStateException, which toNativeSession's catch does not
    // convert.
    return latest
        ?: error("Missing release-ready Pelvania account consent policy: $scope/$consentCode")
}

private fun PelvaniaConsentRegistryItem.toNativePolicy(
    policyDocuments: List<NativeAccountConsentPolicy>?,
    consentPolicyBodyProvider: PelvaniaConsentPolicyBodyProvider
): NativeAccountConsentPolicy {
    val router = NativeAccountConsentPolicy(
        productId = productId(),
        scope = scope(),
        consentCode = consentCode(),
        policyVersion = policyVersion(),
        effectiveAt = effectiveAt(),
        required = required(),
        policyBodySha256 = policyBodySha256()
    )
    // When documents are supplied, the body provider is never consulted, and a missing match fails
    // instead of falling back.
    if (policyDocuments != null) {
        val document = policyDocuments.firstOrNull { item -> item.matchesRegistryMetadata(router) }
            ?: error(
                "Account policy document does not match Registry metadata: " +
                    "${scope()}/${consentCode()}"
            )
        return router.copy(
            title = document.title,
            policyBody = document.policyBody
        )
    }
    // A null from the provider keeps the policy without title or body.
    val resolved = consentPolicyBodyProvider.resolve(router) ?: return router
    return router.copy(
        title = resolved.title,
        policyBody = resolved.body
    )
}

// Rebuilds the native Account response into the canonical shape understood by the session parser.
private fun String.toNativeSession(
    baseUrl: String,
    fallbackPhoneNumber: String,
    currentSession: NativeAuthSessionSnapshot?
): NativeAuthSessionSnapshot {
    return try {
        val response = SimpleJsonObject.parse(this)
        val session = response.obj("session") ?: throw invalidNativeResponse("session is missing")
        // Tokens are rejected in camel and snake case at both levels. require throws
        // IllegalArgumentException, which the catch below turns into
        // INVALID_ACCOUNT_NATIVE_RESPONSE.
        require(!response.has("refreshToken") && !response.has("refresh_token") &&
            !session.has("refreshToken") && !session.has("refresh_token")) {
            "Pelvania native Account sessions must not contain a refresh token"
        }
        require(!response.has("accessToken") && !response.has("access_token") &&
            !session.has("accessToken") && !session.has("access_token")) {
            "Pelvania native Account sessions must not contain an access token alias"
        }
        // Any other stage is rejected, so the parser only ever sees these two.
        val stage = when (val authStage = response.requiredString("account_auth_stage")) {
            "password_setup_required",
            "account_complete" -> authStage
            else -> throw invalidNativeResponse("account_auth_stage is unsupported")
        }
        // Copying only listed fields drops any extra keys. A missing assurance object yields empty
        // level and first_factor, but a present one must carry both.
        val canonicalResponse = simpleJsonObject(
            "account_id" to simpleJsonString(response.requiredString("account_id")),
            "identity_domain" to simpleJsonString(response.requiredString("identity_domain")),
            "product_id" to simpleJsonString(response.requiredString("product_id")),
            "account_lifecycle_status" to simpleJsonString(
                response.requiredString("account_lifecycle_status")
            ),
            "registration_status" to simpleJsonString(response.requiredString("registration_status")),
            "account_auth_stage" to simpleJsonString(stage),
            "session" to simpleJsonObject(
                "session_token" to simpleJsonString(session.requiredString("session_token")),
                "session_id" to simpleJsonString(session.requiredString("session_id")),
                "token_type" to simpleJsonString(session.requiredString("token_type")),
                "expires_in" to session.requiredInt("expires_in").toString(),
                "expires_at" to simpleJsonString(session.requiredString("expires_at")),
                "identity_domain" to simpleJsonString(session.requiredString("identity_domain")),
                "product_id" to simpleJsonString(session.requiredString("product_id")),
                "app_id" to simpleJsonString(session.requiredString("app_id")),
                "session_class" to simpleJsonString(session.requiredString("session_class")),
                "endpoint_id" to simpleJsonString(session.requiredString("endpoint_id")),
                "installation_id" to simpleJsonString(session.requiredString("installation_id")),
                "access_mode" to simpleJsonString(session.requiredString("access_mode")),
                "assurance" to simpleJsonObject(
                    "level" to simpleJsonString(session.obj("assurance")?.requiredString("level").orEmpty()),
                    "first_factor" to simpleJsonString(
                        session.obj("assurance")?.requiredString("first_factor").orEmpty()
                    )
                ),
                "same_class_session_replaced" to simpleJsonBoolean(
                    session.boolean("same_class_session_replaced")
                )
            )
        )
        NativeAuthResponseParser().parseVerifiedSession(
            raw = canonicalResponse,
            baseUrl = baseUrl,
            fallbackPhoneNumber = fallbackPhoneNumber,
            currentSession = currentSession
        )
    } catch (exception: NativeAuthApiException) {
        // Rethrown as is, ahead of the IllegalArgumentException branch, so its status and code are
        // kept.
        throw exception
    } catch (exception: IllegalArgumentException) {
        throw invalidNativeResponse(exception.message ?: "invalid native Account response")
    }
}

private fun parsePolicyTimestamp(value: String): Instant {
    // Input is trimmed. Blank gives IllegalArgumentException, unparseable ISO-8601 instant text
    // gives IllegalStateException.
    val timestamp = value.trim()
    require(timestamp.isNotEmpty()) {
        "Pelvania Account consent policy effective_at is required"
    }
    return runCatching { Instant.parse(timestamp) }.getOrElse {
        error("Pelvania Account consent policy effective_at is malformed: $timestamp")
    }
}

// Every login or sign-up alias maps to the combined login_register purpose.
private fun normalizeOtpPurpose(purpose: String): String {
    // Matching ignores surrounding spaces and case, so " Login " becomes login_register.
    return when (purpose.trim().lowercase(Locale.ROOT)) {
        "login",
        "signup",
        "register",
        "login_register",
        "login_signup" -> "login_register"
        "password_reset" -> "password_reset"
        else -> throw IllegalArgumentException("Unsupported Pelvania OTP purpose: $purpose")
    }
}

private fun requireE164Phone(value: String): String {
    val phone = value.trim()
    // A plus, then 8 to 15 digits with a non-zero first digit. The trimmed value is returned.
    require(Regex("^\\+[1-9][0-9]{7,14}$").matches(phone)) {
        "Pelvania phone must use E.164 format"
    }
    return phone
}

private fun requireOtpCode(value: String): String {
    val code = value.trim()
    // 4 to 8 ASCII digits after trimming. Letters or separators fail.
    require(Regex("^[0-9]{4,8}$").matches(code)) {
        "Pelvania OTP code is invalid"
    }
    return code
}

private fun requireNonBlank(value: String?, fieldName: String): String {
    // Null, empty and whitespace-only values all fail, and the trimmed text is returned.
    return value?.trim()?.takeIf { item -> item.isNotEmpty() }
        ?: throw IllegalArgumentException("$fieldName is required")
}

private fun requireBoundContractIdentifier(
    value: String?,
    fieldName: String,
    minimumLength: Int = 1
): String {
    val identifier = requireNonBlank(value, fieldName)
    // The length bound applies to the trimmed text, counted in UTF-16 chars.
    require(identifier.length in minimumLength..CONTRACT_MAX_BOUND_IDENTIFIER_LENGTH) {
        "$fieldName must be between $minimumLength and $CONTRACT_MAX_BOUND_IDENTIFIER_LENGTH characters"
    }
    return identifier
}

private fun maskPhoneForChallenge(phoneNumber: String): String {
    val phone = phoneNumber.trim()
    // A 14-character number keeps its first 3 and last 4 characters around four stars, hiding the
    // middle 7. Values of 7 characters or fewer are returned unmasked.
    return if (phone.length > 7) phone.take(3) + "****" + phone.takeLast(4) else phone
}

private fun invalidNativeResponse(detail: String): NativeAuthApiException {
    // Status 0 marks a failure with no HTTP status behind it.
    return NativeAuthApiException(
        statusCode = 0,
        message = "Account auth response is invalid: $detail.",
        code = "INVALID_ACCOUNT_NATIVE_RESPONSE"
    )
}

private fun unsupportedPhaseOneOperation(name: String): UnsupportedOperationException {
    return UnsupportedOperationException(
        "Pelvania phase-one native auth does not expose $name in account.pelvania-native-auth.public@3"
    )
}

/**
 * The block runs on the IO dispatcher. Only PlatformSdkException is mapped, with its status and
 * code kept and the code standing in for a null message. Other exceptions propagate unchanged.
 */
private suspend fun <T> accountCall(
    block: () -> T
): T = withContext(Dispatchers.IO) {
    try {
        block()
    } catch (exception: PlatformSdkException) {
        throw NativeAuthApiException(
            statusCode = exception.statusCode(),
            message = exception.message ?: exception.code(),
            code = exception.code()
        )
    }
}
