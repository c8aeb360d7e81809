/*
 * A send result where sendIntent is required, candidate, turn, thread and failure may be null, and
 * replayed is a plain flag.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeSendResponse(
    val candidate: CompanionProbeCandidate?,
    val sendIntent: CompanionProbeSendIntent,
    val turn: CompanionProbeTurn?,
    val thread: CompanionProbeThread?,
    val failure: CompanionProbeFailure?,
    val replayed: Boolean,
)
