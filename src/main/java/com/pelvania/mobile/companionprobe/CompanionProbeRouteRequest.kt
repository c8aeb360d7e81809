package com.pelvania.mobile.companionprobe

/**
 * What the shell asks the companion probe surface to open: a relationship space, optionally one
 * thread in it, with the reply composer or the reflection timeline open.
 */
data class CompanionProbeRouteRequest(
    val spaceId: String? = null,
    val threadId: String? = null,
    val startReply: Boolean = false,
    val openReflection: Boolean = false,
)
