/*
 * Parses and validates the product client config JSON into a snapshot. The version_policy and
 * feature_flags objects and several string fields are required. The product and app ids must match
 * the expected ones, the platform must be android, and the registration status must be provisional
 * or active. Both the raw JSON and the feature flags are kept as strings.
 */
@file:JvmName("PlatformProductClientConfigRepositoryKt")

package com.pelvania.mobile.runtime

import com.pelvania.mobile.json.SimpleJsonObject

/**
 * Trims the version, and an empty result becomes "0.1.0"; for example, "  1.2.3 " gives "1.2.3".
 */
internal fun normalizedAppVersion(appVersion: String): String = appVersion.trim().takeIf(String::isNotEmpty) ?: "0.1.0"

internal fun parseProductClientConfig(
    rawJson: String,
    expectedProductId: String,
    expectedAppId: String,
    syncedAtEpochMs: Long,
): PlatformProductClientConfigSnapshot {
    val root = SimpleJsonObject.parse(rawJson)
    val versionPolicy = root.obj("version_policy")
        ?: throw IllegalArgumentException("version_policy is required")
    val featureFlags = root.obj("feature_flags")?.toJsonString()
        ?: throw IllegalArgumentException("feature_flags is required")
    val productId = root.requiredString("product_id")
    val appId = root.requiredString("app_id")
    val platform = root.requiredString("platform")
    val registrationStatus = root.requiredString("registration_status")
    // These require calls throw IllegalArgumentException, so a mismatched or unrecognized response
    // never becomes a snapshot.
    require(productId == expectedProductId && appId == expectedAppId) { "product client config context mismatch" }
    require(platform == "android") { "product client config platform mismatch" }
    require(registrationStatus == "provisional" || registrationStatus == "active") { "product client config registration status is invalid" }

    return PlatformProductClientConfigSnapshot(
        configVersion = root.requiredString("config_version"),
        productId = productId,
        appId = appId,
        platform = platform,
        registrationStatus = registrationStatus,
        versionPolicy = PlatformProductClientVersionPolicy(
            minimumVersion = versionPolicy.requiredString("minimum_version").requireSemanticVersion(),
            recommendedVersion = versionPolicy.requiredString("recommended_version").requireSemanticVersion(),
            updateRequired = versionPolicy.boolean("update_required"),
        ),
        featureFlagsJson = featureFlags,
        rawJson = rawJson,
        syncedAtEpochMs = syncedAtEpochMs,
    )
}

private fun String.requireSemanticVersion(): String {
    // The ^ and $ anchors reject prefixes and suffixes such as "1.2.3-beta".
    require(Regex("""^\d+\.\d+\.\d+$""").matches(this)) { "product client config version policy is invalid" }
    return this
}
