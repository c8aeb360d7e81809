/*
 * Checks, merges and re-serialises native Account session data and consent policies for the
 * Pelvania Android app. Snapshots pass through requireCompletePelvaniaMobileSession, which throws
 * at the first field that differs from the fixed Pelvania constants or the caller's endpoint and
 * installation. Profile and product-status updates return copies whose rawJson is rebuilt by
 * toMirrorJson, so the JSON mirror follows the fields. Consent policies pass only when their body
 * hashes to the stated SHA-256 digest. Active-space selections yield a relationship space id only
 * for the matching account and a recognised type.
 */
package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonBoolean
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import java.security.MessageDigest
import java.util.Locale

/**
 * These four values are compared for exact equality against session fields in
 * requireCompletePelvaniaMobileSession, with no trimming or case folding.
 */
internal const val PELVANIA_NATIVE_IDENTITY_DOMAIN = "pelvania"

internal const val PELVANIA_NATIVE_PRODUCT_ID = "pelvania"

internal const val PELVANIA_NATIVE_ANDROID_APP_ID = "pelvania-android"

internal const val PELVANIA_NATIVE_MOBILE_SESSION_CLASS = "mobile"

internal fun NativeAuthStage.requiresPasswordSetup(): Boolean =
    this == NativeAuthStage.PASSWORD_SETUP

/**
 * Both password setup and provisional stages count as incomplete, while requiresPasswordSetup
 * matches only the first.
 */
internal fun NativeAuthStage.isIncompleteRegistration(): Boolean =
    this == NativeAuthStage.PASSWORD_SETUP || this == NativeAuthStage.PROVISIONAL

internal fun isPlatformAuthProvider(authProvider: String): Boolean =
    authProvider == PLATFORM_NATIVE_AUTH_PROVIDER

internal fun NativeAccountConsentPolicy.hasVerifiedBody(): Boolean {
    // Trimming and lowercasing let a padded or uppercase digest match the lowercase output of
    // toLowerHex.
    val expectedDigest = policyBodySha256.trim().lowercase(Locale.ROOT)
    // A blank body, or a digest that is not exactly 64 hex characters, fails before any hashing.
    if (
        policyBody.isBlank() ||
        !Regex(pattern = "^[0-9a-f]{64}$").matches(expectedDigest)
    ) {
        return false
    }
    return "SHA-256"
        .let(MessageDigest::getInstance)
        .digest(policyBody.toByteArray(Charsets.UTF_8))
        .toLowerHex() == expectedDigest
}

/**
 * Covers every field except the body itself, and the digest comparison ignores case, so "AB12…"
 * equals "ab12…".
 */
internal fun NativeAccountConsentPolicy.matchesRegistryMetadata(
    other: NativeAccountConsentPolicy,
): Boolean =
    productId == other.productId &&
        scope == other.scope &&
        consentCode == other.consentCode &&
        policyVersion == other.policyVersion &&
        effectiveAt == other.effectiveAt &&
        required == other.required &&
        policyBodySha256.equals(other.policyBodySha256, ignoreCase = true)

/**
 * Needs exactly two required Pelvania policies with verified bodies. Since the two any-checks need
 * different scopes, there is one user agreement and one privacy policy, and a duplicate fails.
 */
internal fun List<NativeAccountConsentPolicy>.isVerifiedPelvaniaAccountConsentSnapshot(): Boolean =
    size == 2 &&
        all { policy ->
            policy.productId == PELVANIA_NATIVE_PRODUCT_ID &&
                policy.required &&
                policy.hasVerifiedBody()
        } &&
        any { policy ->
            policy.scope == "legal" &&
                policy.consentCode == "user_agreement"
        } &&
        any { policy ->
            policy.scope == "privacy" &&
                policy.consentCode == "privacy_policy"
        }

/**
 * Gives two lowercase hex characters per byte, so a 32-byte SHA-256 result becomes 64 characters.
 */
private fun ByteArray.toLowerHex(): String =
    buildString(size * 2) {
        this@toLowerHex.forEach { value ->
            val part = value.toInt() and 0xff
            append("0123456789abcdef"[part ushr 4])
            append("0123456789abcdef"[part and 0x0f])
        }
    }

/**
 * Each require throws IllegalArgumentException with the operation name as a prefix. On success the
 * same instance is returned so the call can be chained.
 */
internal fun NativeAuthSessionSnapshot.requireCompletePelvaniaMobileSession(
    expectedEndpointId: String,
    expectedInstallationId: String,
    operation: String,
): NativeAuthSessionSnapshot {
    // Only the expected values are trimmed, so a stored endpointId or installationId with
    // surrounding spaces fails the final equality checks.
    val expectedEndpoint = expectedEndpointId.trim()
    val expectedInstallation = expectedInstallationId.trim()
    require(expectedEndpoint.isNotEmpty()) {
        "$operation requires an endpoint binding"
    }
    require(expectedInstallation.isNotEmpty()) {
        "$operation requires an installation binding"
    }
    require(authProvider == PLATFORM_NATIVE_AUTH_PROVIDER) {
        "$operation requires a native Account session"
    }
    require(authStage == NativeAuthStage.COMPLETE) {
        "$operation requires a completed Account session"
    }
    require(identityDomain == PELVANIA_NATIVE_IDENTITY_DOMAIN) {
        "$operation requires the Pelvania identity domain"
    }
    require(productId == PELVANIA_NATIVE_PRODUCT_ID) {
        "$operation requires the Pelvania product"
    }
    require(appId == PELVANIA_NATIVE_ANDROID_APP_ID) {
        "$operation requires the Pelvania Android app binding"
    }
    require(sessionClass == PELVANIA_NATIVE_MOBILE_SESSION_CLASS) {
        "$operation requires a mobile Account session"
    }
    // A null, empty or whitespace-only session id fails.
    require(sessionId?.trim()?.isNotEmpty() == true) {
        "$operation requires a native session id"
    }
    require(sessionToken.trim().isNotEmpty()) {
        "$operation requires an opaque session token"
    }
    require(tokenType == "Bearer") {
        "$operation requires a Bearer native session token"
    }
    require(accessMode == "account_authenticated") {
        "$operation requires an authenticated Account session"
    }
    require(assuranceLevel == "aal1") {
        "$operation requires an aal1 Account session"
    }
    require(endpointId == expectedEndpoint) {
        "$operation endpoint does not match this installation"
    }
    require(installationId == expectedInstallation) {
        "$operation installation does not match this app"
    }
    return this
}

/**
 * Optional fields are normalised so that null, "" and "  " all compare equal. Gender and birthDate
 * are not compared.
 */
internal fun NativeAuthSessionSnapshot.matchesAccountProfile(
    profile: NativeAccountProfile,
): Boolean =
    accountId.trim() == profile.id.trim() &&
        displayName.normalizeProfileSessionValue() == profile.displayName.normalizeProfileSessionValue() &&
        phoneNumber.normalizeProfileSessionValue() == profile.phoneNumber.normalizeProfileSessionValue() &&
        avatarUrl.normalizeProfileSessionValue() == profile.avatarUrl.normalizeProfileSessionValue()

internal fun NativeAuthSessionSnapshot.withAccountProfile(
    profile: NativeAccountProfile,
): NativeAuthSessionSnapshot {
    // A profile belonging to another account leaves the snapshot unchanged.
    if (accountId.trim() != profile.id.trim()) {
        return this
    }
    // The session's own trimmed value wins for every field except phoneNumber, where the profile
    // wins. For example, session phone "1" with profile "2" gives "2", and a blank profile phone
    // keeps "1".
    val updated = copy(
        displayName = displayName.normalizeProfileSessionValue() ?: profile.displayName,
        phoneNumber = profile.phoneNumber.normalizeProfileSessionValue() ?: phoneNumber,
        avatarUrl = avatarUrl.normalizeProfileSessionValue() ?: profile.avatarUrl,
        gender = gender.normalizeProfileSessionValue() ?: profile.gender,
        birthDate = birthDate.normalizeProfileSessionValue() ?: profile.birthDate,
    )
    // rawJson is rebuilt from the merged copy so that the mirror shows the new values.
    return updated.copy(rawJson = updated.toMirrorJson())
}

internal fun NativeAuthSessionSnapshot.withProductProfileStatus(
    status: NativeProductProfileStatus,
): NativeAuthSessionSnapshot {
    // The first copy still holds the old rawJson, which toMirrorJson reads through
    // productProfileStatusSource, so an existing source marker carries into the new JSON.
    val updated = copy(productProfileStatus = status)
    return updated.copy(rawJson = updated.toMirrorJson())
}

/**
 * A null status always fails. The debug provider passes without a source check. Any other provider
 * needs rawJson to record the source "bff".
 */
internal fun NativeAuthSessionSnapshot.hasAuthoritativePelvaniaProductProfile(): Boolean {
    if (productProfileStatus == null) {
        return false
    }
    if (authProvider == NATIVE_DEBUG_AUTH_PROVIDER) {
        return true
    }
    // Malformed rawJson turns into false instead of an exception.
    return runCatching {
        SimpleJsonObject.parse(rawJson)
            .string(NATIVE_PRODUCT_PROFILE_STATUS_SOURCE_KEY) == NATIVE_PRODUCT_PROFILE_STATUS_SOURCE_BFF
    }.getOrDefault(false)
}

/**
 * Gives null when rawJson cannot be parsed.
 */
internal fun NativeAuthSessionSnapshot.productProfileStatusSource(): String? =
    runCatching {
        SimpleJsonObject.parse(rawJson)
            .string(NATIVE_PRODUCT_PROFILE_STATUS_SOURCE_KEY)
    }.getOrNull()

/**
 * Null, empty and whitespace-only values become null; anything else is returned trimmed.
 */
private fun String?.normalizeProfileSessionValue(): String? = this?.trim()?.takeIf(String::isNotEmpty)

/**
 * Absent optional fields are passed as null entries, and accountId is written both at the top
 * level and inside the nested account object.
 */
internal fun NativeAuthSessionSnapshot.toMirrorJson(): String {
    val account = simpleJsonObject(
        "id" to simpleJsonString(accountId),
        "displayName" to displayName?.let(::simpleJsonString),
        "phoneNumber" to phoneNumber?.let(::simpleJsonString),
        "avatarUrl" to avatarUrl?.let(::simpleJsonString),
        "gender" to gender?.let(::simpleJsonString),
        "birthDate" to birthDate?.let(::simpleJsonString),
    )
    return simpleJsonObject(
        "baseUrl" to simpleJsonString(baseUrl),
        "accountId" to simpleJsonString(accountId),
        "endpointId" to simpleJsonString(endpointId),
        "installationId" to installationId?.let(::simpleJsonString),
        "sessionId" to sessionId?.let(::simpleJsonString),
        "sessionClass" to sessionClass?.let(::simpleJsonString),
        "identity_domain" to identityDomain?.let(::simpleJsonString),
        "product_id" to productId?.let(::simpleJsonString),
        "app_id" to appId?.let(::simpleJsonString),
        "access_mode" to accessMode?.let(::simpleJsonString),
        "assurance_level" to assuranceLevel?.let(::simpleJsonString),
        "assurance_first_factor" to assuranceFirstFactor?.let(::simpleJsonString),
        "token_type" to tokenType?.let(::simpleJsonString),
        "same_class_session_replaced" to sameClassSessionReplaced?.let(::simpleJsonBoolean),
        "registration_status" to registrationStatus?.let(::simpleJsonString),
        "expires_in" to expiresIn?.toString(),
        "expiresAt" to simpleJsonString(expiresAt),
        "refreshExpiresAt" to refreshExpiresAt.takeUnless(String::isBlank)?.let(::simpleJsonString),
        "authStage" to simpleJsonString(authStage.wireValue),
        "authProvider" to simpleJsonString(authProvider),
        "productProfileStatus" to productProfileStatus?.wireValue?.let(::simpleJsonString),
        NATIVE_PRODUCT_PROFILE_STATUS_SOURCE_KEY to productProfileStatusSource()?.let(::simpleJsonString),
        "account" to account,
    )
}

/**
 * isPlatformAuthProvider and requireCompletePelvaniaMobileSession compare against this value.
 */
const val PLATFORM_NATIVE_AUTH_PROVIDER = "platform_native_account"
const val NATIVE_AUTH_PROVIDER = "native_auth"
const val NATIVE_DEBUG_AUTH_PROVIDER = "pelvania_debug"
const val NATIVE_DEBUG_ACCOUNT_ID = "debug-primary-account"
/**
 * This key is written into rawJson by toMirrorJson and read back by
 * hasAuthoritativePelvaniaProductProfile and productProfileStatusSource.
 */
const val NATIVE_PRODUCT_PROFILE_STATUS_SOURCE_KEY = "productProfileStatusSource"
const val NATIVE_PRODUCT_PROFILE_STATUS_SOURCE_BFF = "bff"

internal fun NativeActiveSpaceSelection.relationshipSpaceIdOrNull(
    expectedAccountId: String,
): String? {
    // A blank expected id gives null. The account comparison is trimmed and ignores case, so
    // "Acc-1 " matches "acc-1".
    val normalizedAccountId = expectedAccountId.trim().takeIf(String::isNotEmpty) ?: return null
    if (!accountId.trim().equals(normalizedAccountId, ignoreCase = true)) {
        return null
    }
    return relationshipSpaceIdOrNull(activeSpaceId, activeSpaceType)
}

/**
 * Returns the trimmed id only for a relationship type. For example, (" s1 ", "Couple") gives "s1",
 * while (" s1 ", "solo") or ("  ", "couple") gives null.
 */
internal fun relationshipSpaceIdOrNull(activeSpaceId: String?, activeSpaceType: String?): String? =
    activeSpaceId
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.takeIf { isNativeRelationshipActiveSpaceType(activeSpaceType) }

/**
 * The type is trimmed and lowercased with the root locale before matching, and null gives false.
 */
internal fun isNativeRelationshipActiveSpaceType(activeSpaceType: String?): Boolean =
    when (activeSpaceType?.trim()?.lowercase(Locale.ROOT)) {
        "couple",
        "relationship",
        "romantic",
        "pair",
        "relationship_space",
        -> true

        else -> false
    }
