/*
 * Pairs space and thread ids with mediation, cooldown and aftercare summaries, each defaulting to
 * null when not passed.
 */
package com.pelvania.mobile.chat

data class PairChatMediatorProjection(
    val spaceId: String,
    val threadId: String,
    val mediationSession: MediationSessionSummary? = null,
    val cooldownProposal: CooldownProposalSummary? = null,
    val cooldownSession: CooldownSessionSummary? = null,
    val aftercareSession: AftercareSessionSummary? = null,
)
