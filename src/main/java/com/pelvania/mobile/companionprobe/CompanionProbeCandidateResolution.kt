/*
 * Names the two outcomes of a candidate request, each with its wire string.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeCandidateResolution(val wireValue: String) {
    CANDIDATE_CREATED("candidate_created"),
    ACTIVE_THREAD_RESOLVED("active_thread_resolved"),
}
