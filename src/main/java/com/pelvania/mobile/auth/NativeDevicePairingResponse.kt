/*
 * Holds one paired device record; only id is required, while other fields default to null, or to
 * an empty list for connectionModes.
 */
package com.pelvania.mobile.auth

/**
 * Timestamps and versions stay raw strings, unparsed and unchecked here.
 */
data class NativeDevicePairingResponse(
    val id: String,
    val accountId: String? = null,
    val type: String? = null,
    val platform: String? = null,
    val displayName: String? = null,
    val websocketStatus: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val hardwareModel: String? = null,
    val firmwareVersion: String? = null,
    val resourceBundleVersion: String? = null,
    val lastSeenAt: String? = null,
    val connectionModes: List<String> = emptyList(),
    val binding: NativeDeviceBinding? = null,
    val idempotency: NativeIdempotencyReplay? = null,
)
