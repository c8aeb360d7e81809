/*
 * Holds the endpoints and settings the mobile runtime is configured with: API, socket, LiveKit and
 * platform URLs with their authority hosts, media storage options and RTC ICE settings. As a data
 * class, it compares by value and supports copy for variants.
 */
package com.pelvania.mobile.runtime

/**
 * backendOrigins defaults to an object built from the four URL parameters declared above it.
 * Kotlin defaults may only reference earlier parameters, so moving those URLs below it would not
 * compile. An explicitly passed backendOrigins is kept as given, even when it disagrees with those
 * URLs.
 */
data class RuntimeConfig(
    val apiUrl: String,
    val platformAccountBaseUrl: String = "",
    val platformBffBaseUrl: String = "",
    val platformAppId: String = "",
    val platformEnvironment: String = "",
    val platformContractVersion: String = "",
    val wsUrl: String,
    val livekitUrl: String,
    val backendEnvironmentProfile: BackendEnvironmentProfile = BackendEnvironmentProfile.ECS_INTEGRATION,
    val backendOrigins: BackendOrigins = BackendOrigins(
        platformAccountBaseUrl,
        platformBffBaseUrl,
        apiUrl,
        wsUrl
    ),
    val ipDebugMode: Boolean,
    val apiAuthorityHost: String,
    val platformBffAuthorityHost: String = "",
    val platformAccountAuthorityHost: String = "",
    val wsAuthorityHost: String,
    val livekitAuthorityHost: String,
    val mediaStorageBucket: String = "",
    val mediaStoragePublicReadEndpoint: String = "",
    val mediaStoragePublicReadHostHeader: String = "",
    val mediaStorageForcePathStyle: Boolean = true,
    val rtcIceUrls: String,
    val rtcIceUsername: String,
    val rtcIceCredential: String,
    val rtcForceRelay: Boolean,
    val agentPetId: String = ""
)
