package com.pelvania.mobile.auth

/**
 * Overrides the TLS server name, the hosts used for hostname verification and the Host header value.
 */
data class TlsAuthorityOverride(
    val tlsServerName: String,
    val hostnameVerificationHost: String,
    val hostnameVerificationFallbackHost: String? = null,
    val hostHeaderValue: String
)
