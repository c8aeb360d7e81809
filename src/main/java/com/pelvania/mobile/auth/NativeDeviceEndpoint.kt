/*
 * Holds one device endpoint's record with timestamps kept as plain strings; firmware, bundle
 * version and last-seen default to null, and connection modes default to an empty list.
 */
package com.pelvania.mobile.auth

data class NativeDeviceEndpoint(
    val id: String,
    val accountId: String,
    val type: String,
    val platform: String,
    val displayName: String,
    val websocketStatus: String,
    val createdAt: String,
    val updatedAt: String,
    val hardwareModel: String,
    val firmwareVersion: String? = null,
    val resourceBundleVersion: String? = null,
    val lastSeenAt: String? = null,
    val connectionModes: List<String> = emptyList(),
)
