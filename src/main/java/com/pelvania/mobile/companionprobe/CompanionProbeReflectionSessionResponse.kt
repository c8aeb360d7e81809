/*
 * Pairs a reflection session with a replayed flag.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeReflectionSessionResponse(
    val session: CompanionProbeReflectionSession,
    val replayed: Boolean,
)
