/*
 * Carries a turn, its thread and a replayed flag; unlike the action response, it has no nullable
 * parts.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeTurnOpenResponse(
    val turn: CompanionProbeTurn,
    val thread: CompanionProbeThread,
    val replayed: Boolean,
)
