package com.pelvania.mobile.companionprobe

/**
 * An authorized CompanionProbe HTTP call.
 */
data class CompanionProbeAuthorizedRequest(
    val method: String,
    val path: String,
    val body: String? = null,
    val headers: Map<String, String> = emptyMap(),
)
