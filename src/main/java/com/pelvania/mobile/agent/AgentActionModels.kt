/*
 * Models an agent's proposed action as an immutable record that moves through a fixed state
 * machine, from candidate through confirmation and submission to a terminal outcome.
 * createAgentCandidateAction validates and trims the input and picks the starting state from the
 * policy decision. Each transition function returns a changed copy and checks the move against
 * agentActionAllowedNextStates before copying. Repeating a call that already reached its target
 * state returns the action instead of failing, with submit and fail calls keyed to the active
 * submissionId. Every failed rule throws IllegalStateException, with a message prefixed by
 * agent_action_invalid_state or agent_action_not_wired, or naming the blocked transition.
 */
package com.pelvania.mobile.agent

/**
 * The when has no else branch, so a new state must be classified here before this compiles.
 * FAILED_RETRYABLE counts as non-terminal because it can still be resubmitted or expire.
 */
fun AgentActionState.isTerminal(): Boolean =
    when (this) {
        AgentActionState.SUBMITTED,
        AgentActionState.REJECTED,
        AgentActionState.POLICY_REJECTED,
        AgentActionState.FAILED_TERMINAL,
        AgentActionState.EXPIRED,
        -> true

        AgentActionState.CANDIDATE_CREATED,
        AgentActionState.CONFIRMED,
        AgentActionState.SUBMITTING,
        AgentActionState.FAILED_RETRYABLE,
        -> false
    }

fun createAgentCandidateAction(
    candidateId: String,
    actionKind: String,
    title: String,
    summary: String,
    createdAtEpochMs: Long,
    expiresAtEpochMs: Long? = null,
    policyDecision: PolicyDecisionUiModel = PolicyDecisionUiModel.allowed(),
    guardrailTrace: GuardrailTraceUiModel = GuardrailTraceUiModel.empty(),
    actorAccountId: String? = null,
    runId: String? = null,
    sessionId: String? = null,
    relationshipSpaceId: String? = null,
    feature: String = "",
    payload: Map<String, String> = emptyMap(),
    visibility: AgentActionVisibility = AgentActionVisibility.ACTOR_PRIVATE,
    confirmationLevel: AgentActionConfirmationLevel = AgentActionConfirmationLevel.EXPLICIT_USER,
    idempotencyKey: String? = null,
    sourceEvidence: List<AgentSourceEvidence> = emptyList(),
): AgentCandidateAction {
    // The checks run in order, so the first broken rule sets the exception message. An expiry
    // equal to the creation time is rejected, so a created action always has at least one
    // millisecond of life.
    checkAgentActionField(createdAtEpochMs >= 0) { "createdAtEpochMs must be non-negative" }
    checkAgentActionField(expiresAtEpochMs == null || expiresAtEpochMs > createdAtEpochMs) {
        "expiresAtEpochMs must be after createdAtEpochMs"
    }
    checkAgentActionField(!guardrailTrace.hasBlockingStep || policyDecision.blocksExecution) {
        "blocking guardrail trace requires blocked policy decision"
    }
    val normalizedCandidateId = candidateId.requiredAgentActionValue("candidateId")
    val normalizedActionKind = actionKind.requiredAgentActionValue("actionKind")
    val normalizedTitle = title.requiredAgentActionValue("title")
    // Keys are trimmed before associate, so keys that differ only by whitespace collapse and the
    // last one wins. For example, " a" to "1" and "a" to "2" become a single entry, a to 2. A key
    // that is blank after trimming throws.
    val normalizedPayload =
        payload.entries.associate { (key, value) ->
            key.requiredAgentActionValue("payload.key") to value.trim()
        }
    val normalizedSourceEvidence = sourceEvidence.map { it.normalized() }
    // Each reference is keyed on its sourceType and sourceId after normalization, joined by a NUL
    // character. The separator keeps ("ab", "c") distinct from ("a", "bc"). A smaller set than
    // list means at least two references were equal.
    checkAgentActionField(normalizedSourceEvidence.map { "${it.sourceType}\u0000${it.sourceId}" }.toSet().size == normalizedSourceEvidence.size) {
        "sourceEvidence must not contain duplicate references"
    }
    // A blocked decision creates the action already in POLICY_REJECTED, and
    // policyRejectedAtEpochMs is set to the creation time only in that case.
    val state =
        if (policyDecision.blocksExecution) {
            AgentActionState.POLICY_REJECTED
        } else {
            AgentActionState.CANDIDATE_CREATED
        }
    return AgentCandidateAction(
        candidateId = normalizedCandidateId,
        actionKind = normalizedActionKind,
        title = normalizedTitle,
        summary = summary.trim(),
        createdAtEpochMs = createdAtEpochMs,
        updatedAtEpochMs = createdAtEpochMs,
        expiresAtEpochMs = expiresAtEpochMs,
        state = state,
        policyDecision = policyDecision,
        guardrailTrace = guardrailTrace,
        policyRejectedAtEpochMs = createdAtEpochMs.takeIf { state == AgentActionState.POLICY_REJECTED },
        actorAccountId = actorAccountId?.trim()?.ifEmpty { null },
        runId = runId?.trim()?.ifEmpty { null },
        sessionId = sessionId?.trim()?.ifEmpty { null },
        relationshipSpaceId = relationshipSpaceId?.trim()?.ifEmpty { null },
        feature = feature.trim(),
        payload = normalizedPayload,
        visibility = visibility,
        confirmationLevel = confirmationLevel,
        idempotencyKey = idempotencyKey?.trim()?.ifEmpty { null } ?: "agent-action:$normalizedCandidateId",
        sourceEvidence = normalizedSourceEvidence,
    )
}

/**
 * Each terminal state maps only to itself, so repeating a terminal transition passes the check.
 * SUBMITTING may also re-enter itself. FAILED_RETRYABLE cannot move to REJECTED, and only
 * CANDIDATE_CREATED and CONFIRMED can be policy-rejected.
 */
fun agentActionAllowedNextStates(state: AgentActionState): Set<AgentActionState> =
    when (state) {
        AgentActionState.CANDIDATE_CREATED ->
            setOf(
                AgentActionState.CONFIRMED,
                AgentActionState.REJECTED,
                AgentActionState.POLICY_REJECTED,
                AgentActionState.EXPIRED,
            )

        AgentActionState.CONFIRMED ->
            setOf(
                AgentActionState.SUBMITTING,
                AgentActionState.REJECTED,
                AgentActionState.POLICY_REJECTED,
                AgentActionState.EXPIRED,
            )

        AgentActionState.SUBMITTING ->
            setOf(
                AgentActionState.SUBMITTING,
                AgentActionState.SUBMITTED,
                AgentActionState.FAILED_RETRYABLE,
                AgentActionState.FAILED_TERMINAL,
            )

        AgentActionState.FAILED_RETRYABLE ->
            setOf(
                AgentActionState.SUBMITTING,
                AgentActionState.FAILED_TERMINAL,
                AgentActionState.EXPIRED,
            )

        AgentActionState.SUBMITTED -> setOf(AgentActionState.SUBMITTED)
        AgentActionState.REJECTED -> setOf(AgentActionState.REJECTED)
        AgentActionState.POLICY_REJECTED -> setOf(AgentActionState.POLICY_REJECTED)
        AgentActionState.FAILED_TERMINAL -> setOf(AgentActionState.FAILED_TERMINAL)
        AgentActionState.EXPIRED -> setOf(AgentActionState.EXPIRED)
    }

fun agentActionCanTransition(
    from: AgentActionState,
    to: AgentActionState,
): Boolean = agentActionAllowedNextStates(from).contains(to)

fun checkedAgentActionTransition(
    from: AgentActionState,
    to: AgentActionState,
    actionLabel: String,
): AgentActionState {
    // Unlike checkAgentActionField, this check adds no prefix, so the message reads like
    // "confirmAgentAction cannot transition from EXPIRED to CONFIRMED."
    check(agentActionCanTransition(from, to)) {
        "$actionLabel cannot transition from ${from.name} to ${to.name}."
    }
    return to
}

fun AgentCandidateAction.confirmAgentAction(nowEpochMs: Long): AgentCandidateAction {
    // Expiry is applied first, so confirming past the deadline throws on the EXPIRED to CONFIRMED
    // move rather than confirming. A second confirm returns the action without changing
    // confirmedAtEpochMs.
    val activeAction = expireAgentActionIfNeeded(nowEpochMs)
    if (activeAction.state == AgentActionState.CONFIRMED) return activeAction
    // The policy check comes before the transition check, so a blocked action reports the policy
    // message instead of the transition error.
    activeAction.requirePolicyAllowedForExecution()
    checkedAgentActionTransition(activeAction.state, AgentActionState.CONFIRMED, "confirmAgentAction")
    return activeAction.copy(
        state = AgentActionState.CONFIRMED,
        updatedAtEpochMs = nowEpochMs,
        confirmedAtEpochMs = nowEpochMs,
    )
}

fun AgentCandidateAction.rejectAgentAction(
    nowEpochMs: Long,
    reason: String? = null,
): AgentCandidateAction {
    // Rejection does not check expiry, so a CANDIDATE_CREATED or CONFIRMED action can still be
    // rejected after its deadline if expiry was never applied. A blank reason is stored as null
    // and replaces any earlier failureReason.
    if (state == AgentActionState.REJECTED) return this
    checkedAgentActionTransition(state, AgentActionState.REJECTED, "rejectAgentAction")
    return copy(
        state = AgentActionState.REJECTED,
        updatedAtEpochMs = nowEpochMs,
        rejectedAtEpochMs = nowEpochMs,
        failureReason = reason?.trim()?.ifEmpty { null },
    )
}

fun AgentCandidateAction.policyRejectAgentAction(
    nowEpochMs: Long,
    decision: PolicyDecisionUiModel,
    trace: GuardrailTraceUiModel = guardrailTrace,
): AgentCandidateAction {
    checkAgentActionField(decision.blocksExecution) { "policyRejectAgentAction requires blocked policy decision" }
    checkAgentActionField(!trace.hasBlockingStep || decision.blocksExecution) {
        "blocking guardrail trace requires blocked policy decision"
    }
    // Repeating a policy rejection refreshes the decision, the trace and updatedAtEpochMs. It
    // keeps the first policyRejectedAtEpochMs and only fills it if it was null.
    if (state == AgentActionState.POLICY_REJECTED) {
        return copy(
            updatedAtEpochMs = nowEpochMs,
            policyDecision = decision,
            guardrailTrace = trace,
            policyRejectedAtEpochMs = policyRejectedAtEpochMs ?: nowEpochMs,
        )
    }
    checkedAgentActionTransition(state, AgentActionState.POLICY_REJECTED, "policyRejectAgentAction")
    return copy(
        state = AgentActionState.POLICY_REJECTED,
        updatedAtEpochMs = nowEpochMs,
        policyDecision = decision,
        guardrailTrace = trace,
        policyRejectedAtEpochMs = nowEpochMs,
    )
}

fun AgentCandidateAction.beginAgentActionSubmit(
    submissionId: String,
    nowEpochMs: Long,
): AgentCandidateAction {
    val normalizedSubmissionId = submissionId.requiredAgentActionValue("submissionId")
    // A repeated submit with the same id returns the action unchanged, while a different id
    // throws. A second client cannot start a competing submission.
    if (state == AgentActionState.SUBMITTING || state == AgentActionState.SUBMITTED) {
        checkAgentActionField(lastSubmissionId == normalizedSubmissionId) {
            "duplicate submit must reuse the existing submissionId"
        }
        return this
    }
    // Only CONFIRMED and FAILED_RETRYABLE get this far. Neither expiry nor policy is checked here.
    checkedAgentActionTransition(state, AgentActionState.SUBMITTING, "beginAgentActionSubmit")
    // A retry may bring a new id only when none was recorded. Otherwise it must reuse the recorded
    // one so the server can recognise the replay.
    if (state == AgentActionState.FAILED_RETRYABLE) {
        checkAgentActionField(lastSubmissionId == null || lastSubmissionId == normalizedSubmissionId) {
            "retry must reuse the original submissionId"
        }
    }
    return copy(
        state = AgentActionState.SUBMITTING,
        updatedAtEpochMs = nowEpochMs,
        lastSubmissionId = normalizedSubmissionId,
        retryCount = if (state == AgentActionState.FAILED_RETRYABLE) retryCount + 1 else retryCount,
        failureReason = null,
    )
}

fun AgentCandidateAction.markAgentActionSubmitted(
    submissionId: String,
    nowEpochMs: Long,
    receipt: AgentActionCommitReceipt = AgentActionCommitReceipt(),
): AgentCandidateAction {
    val normalizedSubmissionId = submissionId.requiredAgentActionValue("submissionId")
    // A repeated success report for the same submission returns the action unchanged and keeps the
    // first receipt. A report for another id fails the match check below.
    if (state == AgentActionState.SUBMITTED && lastSubmissionId == normalizedSubmissionId) return this
    checkAgentActionField(lastSubmissionId == normalizedSubmissionId) {
        "submitted action must match the active submissionId"
    }
    // Only SUBMITTING reaches SUBMITTED here, so a success reported after a retryable failure
    // throws until beginAgentActionSubmit runs again.
    checkedAgentActionTransition(state, AgentActionState.SUBMITTED, "markAgentActionSubmitted")
    return copy(
        state = AgentActionState.SUBMITTED,
        updatedAtEpochMs = nowEpochMs,
        submittedAtEpochMs = nowEpochMs,
        serverActionId = receipt.serverActionId?.trim()?.ifEmpty { null },
        canonicalResourceId = receipt.canonicalResourceId?.trim()?.ifEmpty { null },
        canonicalMessageId = receipt.canonicalMessageId?.trim()?.ifEmpty { null },
        replayed = receipt.replayed,
    )
}

fun AgentCandidateAction.failAgentActionRetryable(
    submissionId: String,
    nowEpochMs: Long,
    reason: String,
): AgentCandidateAction =
    failAgentAction(
        submissionId = submissionId,
        nowEpochMs = nowEpochMs,
        reason = reason,
        nextState = AgentActionState.FAILED_RETRYABLE,
        actionLabel = "failAgentActionRetryable",
    )

fun AgentCandidateAction.failAgentActionTerminal(
    submissionId: String,
    nowEpochMs: Long,
    reason: String,
): AgentCandidateAction =
    failAgentAction(
        submissionId = submissionId,
        nowEpochMs = nowEpochMs,
        reason = reason,
        nextState = AgentActionState.FAILED_TERMINAL,
        actionLabel = "failAgentActionTerminal",
    )

fun AgentCandidateAction.expireAgentActionIfNeeded(nowEpochMs: Long): AgentCandidateAction {
    val activeExpiresAtEpochMs = expiresAtEpochMs ?: return this
    // The boundary is inclusive: with expiresAtEpochMs = 1000, a now of 1000 expires the action
    // and 999 does not. A null expiry never expires, and terminal states and a submit in progress
    // are returned as they are.
    if (state.isTerminal() || state == AgentActionState.SUBMITTING || nowEpochMs < activeExpiresAtEpochMs) return this
    // Only CANDIDATE_CREATED, CONFIRMED and FAILED_RETRYABLE reach this line, and each of them is
    // allowed to move to EXPIRED.
    checkedAgentActionTransition(state, AgentActionState.EXPIRED, "expireAgentActionIfNeeded")
    return copy(
        state = AgentActionState.EXPIRED,
        updatedAtEpochMs = nowEpochMs,
        expiredAtEpochMs = nowEpochMs,
    )
}

private fun AgentCandidateAction.failAgentAction(
    submissionId: String,
    nowEpochMs: Long,
    reason: String,
    nextState: AgentActionState,
    actionLabel: String,
): AgentCandidateAction {
    val normalizedSubmissionId = submissionId.requiredAgentActionValue("submissionId")
    // The id must match the one recorded by beginAgentActionSubmit. The transition table then
    // allows failing from SUBMITTING, and from FAILED_RETRYABLE into FAILED_TERMINAL only. Two
    // retryable failures in a row throw.
    checkAgentActionField(lastSubmissionId == normalizedSubmissionId) {
        "$actionLabel must match the active submissionId"
    }
    checkedAgentActionTransition(state, nextState, actionLabel)
    return copy(
        state = nextState,
        updatedAtEpochMs = nowEpochMs,
        failureReason = reason.requiredAgentActionValue("failureReason"),
    )
}

private fun AgentCandidateAction.requirePolicyAllowedForExecution() {
    // Both the decision and the trace are checked. A blocking trace step prevents confirmation
    // even when the decision alone allows it.
    checkAgentActionField(!policyDecision.blocksExecution && !guardrailTrace.hasBlockingStep) {
        "blocked policy decision cannot be confirmed"
    }
}

/**
 * Returns the trimmed value, so "  x " becomes "x". A blank value throws with the field name in
 * the message.
 */
internal fun String.requiredAgentActionValue(fieldName: String): String {
    val normalized = trim()
    check(normalized.isNotEmpty()) {
        "agent_action_not_wired: $fieldName is required"
    }
    return normalized
}

/**
 * Trims each reason and drops those left empty, so [" a ", "  "] becomes ["a"].
 */
internal fun List<String>.normalizedPolicyReasons(): List<String> =
    mapNotNull { it.trim().ifEmpty { null } }

/**
 * The message lambda is only evaluated when the condition fails.
 */
private fun checkAgentActionField(
    condition: Boolean,
    message: () -> String,
) {
    check(condition) {
        "agent_action_invalid_state: ${message()}"
    }
}
