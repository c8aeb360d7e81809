package com.pelvania.mobile.companionprobe

/**
 * Candidate recovery carrier. The candidate is mandatory.
 */
data class CompanionProbeCandidateViewResponse(
    val candidate: CompanionProbeCandidate,
)
