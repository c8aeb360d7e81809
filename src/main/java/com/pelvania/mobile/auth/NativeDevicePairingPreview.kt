/*
 * Pairs a challenge ID and endpoint ID with a NativeDeviceDescriptor and an expiry string.
 */
package com.pelvania.mobile.auth

data class NativeDevicePairingPreview(
    val challengeId: String,
    val endpointId: String,
    val device: NativeDeviceDescriptor,
    val expiresAt: String,
)
