/*
 * Pairs a resolution with an optional candidate, an optional thread and a replayed flag.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeCandidateResponse(
    val resolution: CompanionProbeCandidateResolution,
    val candidate: CompanionProbeCandidate?,
    val thread: CompanionProbeThread?,
    val replayed: Boolean,
)
