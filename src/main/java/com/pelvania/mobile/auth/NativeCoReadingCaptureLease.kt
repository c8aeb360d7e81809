/*
 * Only state is required; endpoint, lease token and expiry default to null.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingCaptureLease(
    val state: String,
    val authorityEndpointId: String? = null,
    val leaseToken: String? = null,
    val expiresAt: String? = null,
)
