/*
 * Bundles a session and one message with a reply candidate that may be null and a replayed flag.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeReflectionMessageResponse(
    val session: CompanionProbeReflectionSession,
    val message: CompanionProbeReflectionMessage,
    val replyCandidate: CompanionProbeCandidate?,
    val replayed: Boolean,
)
