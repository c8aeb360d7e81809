/*
 * Cached product client configuration: identity strings, version policy, raw flag and full JSON
 * text, and an epoch-millisecond sync time.
 */
package com.pelvania.mobile.runtime

data class PlatformProductClientConfigSnapshot(
    val configVersion: String,
    val productId: String,
    val appId: String,
    val platform: String,
    val registrationStatus: String,
    val versionPolicy: PlatformProductClientVersionPolicy,
    val featureFlagsJson: String,
    val rawJson: String,
    val syncedAtEpochMs: Long
)
