/*
 * Holds one proposed agent action as an immutable value: its lifecycle state, the timestamps of
 * each transition, policy and guardrail results, submission and retry details and routing
 * identifiers, with two read-only flags derived from the state alone.
 */
package com.pelvania.mobile.agent

/**
 * Only the six leading fields lack defaults; a new instance starts in CANDIDATE_CREATED with an
 * allowed policy decision, an empty trace, zero retries and actor-private visibility.
 */
data class AgentCandidateAction(
    val candidateId: String,
    val actionKind: String,
    val title: String,
    val summary: String,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val expiresAtEpochMs: Long? = null,
    val state: AgentActionState = AgentActionState.CANDIDATE_CREATED,
    val policyDecision: PolicyDecisionUiModel = PolicyDecisionUiModel.allowed(),
    val guardrailTrace: GuardrailTraceUiModel = GuardrailTraceUiModel.empty(),
    val confirmedAtEpochMs: Long? = null,
    val rejectedAtEpochMs: Long? = null,
    val policyRejectedAtEpochMs: Long? = null,
    val lastSubmissionId: String? = null,
    val submittedAtEpochMs: Long? = null,
    val retryCount: Int = 0,
    val failureReason: String? = null,
    val expiredAtEpochMs: Long? = null,
    val actorAccountId: String? = null,
    val runId: String? = null,
    val sessionId: String? = null,
    val relationshipSpaceId: String? = null,
    val feature: String = "",
    val payload: Map<String, String> = emptyMap(),
    val visibility: AgentActionVisibility = AgentActionVisibility.ACTOR_PRIVATE,
    val confirmationLevel: AgentActionConfirmationLevel = AgentActionConfirmationLevel.EXPLICIT_USER,
    val idempotencyKey: String = "",
    val sourceEvidence: List<AgentSourceEvidence> = emptyList(),
    val serverActionId: String? = null,
    val canonicalResourceId: String? = null,
    val canonicalMessageId: String? = null,
    val replayed: Boolean = false
) {
    /**
     * Computed on each read, so it always follows the current state; which states are terminal is
     * decided by isTerminal() on AgentActionState.
     */
    val isTerminal: Boolean
        get() = state.isTerminal()

    /**
     * Only FAILED_RETRYABLE allows a retry; retryCount plays no part in this check.
     */
    val canRetry: Boolean
        get() = state == AgentActionState.FAILED_RETRYABLE
}
