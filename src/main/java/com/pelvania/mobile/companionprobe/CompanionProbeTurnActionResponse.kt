/*
 * Bundles a turn action's result: the thread and turn, an optional candidate and reflection
 * session, and a replayed flag.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeTurnActionResponse(
    val action: CompanionProbeTurnAction,
    val thread: CompanionProbeThread,
    val turn: CompanionProbeTurn,
    val replyCandidate: CompanionProbeCandidate?,
    val reflectionSession: CompanionProbeReflectionSession?,
    val replayed: Boolean,
)
