/*
 * Keeps agent-proposed candidate actions in a store, limited to whatever scope the scope reader
 * returns at call time, and moves them through create, confirm, reject, submit and expire steps.
 * Every read-then-write of the store happens under one lock, so two transitions cannot interleave
 * on the same snapshot. A candidate must leave CANDIDATE_CREATED, through confirm or its own
 * transition helpers, before beginSubmit or submit accept it. submit runs the committer outside
 * the lock, uses an in-flight id set so only one caller commits a candidate, and records success
 * or failure under the lock afterwards.
 */
package com.pelvania.mobile.agent

import java.util.concurrent.CancellationException

/**
 * The scope reader is called on every public operation; when it returns null, those operations
 * fail with agent_action_scope_unavailable. The injected clock supplies the default timestamps, so
 * tests can fix time.
 */
class AgentActionRepository(
    private val scopeReader: () -> AgentActionScope?,
    private val store: AgentActionStore,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() }
) {
    // Guards both the store and inFlightCandidateIds. Nested blocks, such as requireCandidate
    // inside confirm, re-enter it safely because JVM monitors are reentrant.
    private val lock = Any()
    // Holds ids whose committer call is running. submit adds an id under the lock and its finally
    // block removes it.
    private val inFlightCandidateIds = mutableSetOf<String>()

    // Idempotent by candidateId: a repeat call with identical immutable fields returns the stored
    // copy, and any difference throws agent_action_conflict. Because createdAtEpochMs defaults to
    // the clock, a retry that lets nowEpochMs default to a later reading differs and hits the
    // conflict.
    fun createCandidate(
        candidateId: String,
        actionKind: String,
        title: String,
        summary: String,
        payload: Map<String, String> = emptyMap(),
        expiresAtEpochMs: Long? = null,
        policyDecision: PolicyDecisionUiModel = PolicyDecisionUiModel.allowed(),
        guardrailTrace: GuardrailTraceUiModel = GuardrailTraceUiModel.empty(),
        visibility: AgentActionVisibility = AgentActionVisibility.ACTOR_PRIVATE,
        confirmationLevel: AgentActionConfirmationLevel = AgentActionConfirmationLevel.EXPLICIT_USER,
        idempotencyKey: String? = null,
        sourceEvidence: List<AgentSourceEvidence> = emptyList(),
        nowEpochMs: Long = this.nowEpochMs()
    ): AgentCandidateAction {
        // Read before building, so the actor, run, session, space and feature fields are stamped
        // from the current scope.
        val scope = requireScope()
        val candidate = createAgentCandidateAction(
            candidateId = candidateId,
            actionKind = actionKind,
            title = title,
            summary = summary,
            createdAtEpochMs = nowEpochMs,
            expiresAtEpochMs = expiresAtEpochMs,
            policyDecision = policyDecision,
            guardrailTrace = guardrailTrace,
            actorAccountId = scope.accountId,
            runId = scope.runId,
            sessionId = scope.sessionId,
            relationshipSpaceId = scope.relationshipSpaceId,
            feature = scope.feature,
            payload = payload,
            visibility = visibility,
            confirmationLevel = confirmationLevel,
            idempotencyKey = idempotencyKey,
            sourceEvidence = sourceEvidence
        )
        return synchronized(lock) {
            // Looks up the id across all stored actions, not only those in scope.
            val existing = store.readAll().firstOrNull { it.candidateId == candidate.candidateId }
            if (existing != null) {
                check(existing.sameImmutableAction(candidate)) {
                    "agent_action_conflict:${candidate.candidateId}"
                }
                checkScope(existing, scope)
                return@synchronized existing
            }
            store.upsert(candidate)
            candidate
        }
    }

    // Returns null both for an unknown id and for an id owned by another scope, so callers cannot
    // tell the two apart.
    fun get(candidateId: String): AgentCandidateAction? {
        val normalizedId = candidateId.requiredAgentActionRepositoryValue("candidateId")
        val scope = requireScope()
        return synchronized(lock) {
            store.readAll().firstOrNull { it.candidateId == normalizedId }
                ?.takeIf { it.isInScope(scope) }
        }
    }

    // Orders by updatedAtEpochMs, so the most recently changed action comes first.
    fun list(): List<AgentCandidateAction> {
        val scope = requireScope()
        return synchronized(lock) {
            store.readAll()
                .filter { it.isInScope(scope) }
                .sortedByDescending(AgentCandidateAction::updatedAtEpochMs)
        }
    }

    // The transition rules live in confirmAgentAction; the repository only resolves the candidate,
    // checks its scope and persists the result.
    fun confirm(candidateId: String, nowEpochMs: Long = this.nowEpochMs()): AgentCandidateAction {
        return synchronized(lock) {
            val candidate = requireCandidate(candidateId)
            val updated = candidate.confirmAgentAction(nowEpochMs)
            store.upsert(updated)
            updated
        }
    }

    fun reject(
        candidateId: String,
        reason: String? = null,
        nowEpochMs: Long = this.nowEpochMs()
    ): AgentCandidateAction {
        return synchronized(lock) {
            val candidate = requireCandidate(candidateId)
            val updated = candidate.rejectAgentAction(nowEpochMs, reason)
            store.upsert(updated)
            updated
        }
    }

    // Marks the candidate as submitting without calling any committer. A stored lastSubmissionId
    // is reused, so retries share one id; otherwise the id is derived from the key, so key "k1"
    // gives "submission:k1".
    fun beginSubmit(candidateId: String, nowEpochMs: Long = this.nowEpochMs()): AgentCandidateAction {
        return synchronized(lock) {
            val candidate = requireCandidate(candidateId)
            check(candidate.confirmationLevel != AgentActionConfirmationLevel.NONE) {
                "agent_action_invalid_state: submit requires explicit confirmation"
            }
            check(candidate.state != AgentActionState.CANDIDATE_CREATED) {
                "agent_action_invalid_state: submit requires explicit confirmation"
            }
            val submissionId = candidate.lastSubmissionId
                ?: "submission:${candidate.idempotencyKey.requiredAgentActionRepositoryValue("idempotencyKey")}"
            val updated = candidate.beginAgentActionSubmit(submissionId, nowEpochMs)
            store.upsert(updated)
            updated
        }
    }

    // Runs in three phases: prepare and claim under the lock, commit outside it, then record the
    // outcome under the lock.
    suspend fun submit(
        candidateId: String,
        committer: AgentActionCommitter
    ): AgentCandidateAction {
        val normalizedId = candidateId.requiredAgentActionRepositoryValue("candidateId")
        val scope = requireScope()
        val preparation = synchronized(lock) {
            val candidate = requireCandidateLocked(normalizedId)
            checkScope(candidate, scope)
            check(candidate.confirmationLevel != AgentActionConfirmationLevel.NONE) {
                "agent_action_invalid_state: submit requires explicit confirmation"
            }
            check(candidate.state != AgentActionState.CANDIDATE_CREATED) {
                "agent_action_invalid_state: submit requires explicit confirmation"
            }
            // Returning here from inside the inline synchronized block exits submit and releases
            // the lock. Because the try is never entered, the in-flight set is left untouched.
            if (candidate.state == AgentActionState.SUBMITTED) {
                return candidate
            }
            val submissionId = candidate.lastSubmissionId
                ?: "submission:${candidate.idempotencyKey.requiredAgentActionRepositoryValue("idempotencyKey")}"
            val submitting = candidate.beginAgentActionSubmit(submissionId, nowEpochMs())
            // Another caller is already committing this candidate.
            if (!inFlightCandidateIds.add(normalizedId)) {
                return submitting
            }
            // Only the caller that won the in-flight slot writes the submitting state.
            store.upsert(submitting)
            SubmissionPreparation(submitting, submissionId)
        }
        try {
            // The commit runs outside the lock so that other repository calls are not blocked
            // while it runs. It receives the snapshot prepared above.
            val receipt = committer.commit(preparation.action, preparation.submissionId)
            return synchronized(lock) {
                // Re-reads the candidate because other calls may have changed the stored copy
                // during the commit.
                val current = requireCandidateLocked(normalizedId)
                val submitted = current.markAgentActionSubmitted(
                    submissionId = preparation.submissionId,
                    nowEpochMs = nowEpochMs(),
                    receipt = receipt
                )
                store.upsert(submitted)
                submitted
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: AgentActionCommitException) {
            synchronized(lock) {
                val current = requireCandidateLocked(normalizedId)
                val failed = if (error.retryable) {
                    current.failAgentActionRetryable(
                        submissionId = preparation.submissionId,
                        nowEpochMs = nowEpochMs(),
                        reason = error.message.orEmpty()
                    )
                } else {
                    current.failAgentActionTerminal(
                        submissionId = preparation.submissionId,
                        nowEpochMs = nowEpochMs(),
                        reason = error.message.orEmpty()
                    )
                }
                store.upsert(failed)
            }
            throw error
        } catch (_: Throwable) {
            synchronized(lock) {
                val current = requireCandidateLocked(normalizedId)
                store.upsert(
                    current.failAgentActionTerminal(
                        submissionId = preparation.submissionId,
                        nowEpochMs = nowEpochMs(),
                        reason = "agent_action_commit_failed"
                    )
                )
            }
            throw AgentActionCommitException.terminal("agent_action_commit_failed")
        } finally {
            synchronized(lock) {
                inFlightCandidateIds.remove(normalizedId)
            }
        }
    }

    // An action counts as changed when expireAgentActionIfNeeded returns a value not equal to it.
    // Only those actions are written and returned; unchanged ones are skipped.
    fun expirePending(nowEpochMs: Long = this.nowEpochMs()): List<AgentCandidateAction> {
        val scope = requireScope()
        return synchronized(lock) {
            store.readAll()
                .filter { it.isInScope(scope) }
                .mapNotNull { action ->
                    action.expireAgentActionIfNeeded(nowEpochMs)
                        .takeIf { it != action }
                        ?.also(store::upsert)
                }
        }
    }

    // Throws agent_action_not_found for an unknown id and agent_action_scope_mismatch for an
    // action owned by another scope.
    private fun requireCandidate(candidateId: String): AgentCandidateAction {
        val normalizedId = candidateId.requiredAgentActionRepositoryValue("candidateId")
        val scope = requireScope()
        return synchronized(lock) {
            val candidate = requireCandidateLocked(normalizedId)
            checkScope(candidate, scope)
            candidate
        }
    }

    // Callers must already hold the lock. No scope check is done here.
    private fun requireCandidateLocked(candidateId: String): AgentCandidateAction =
        store.readAll().firstOrNull { it.candidateId == candidateId }
            ?: error("agent_action_not_found:$candidateId")

    private fun requireScope(): AgentActionScope =
        scopeReader()
            ?.normalized()
            ?: error("agent_action_scope_unavailable")

    // All five fields must match exactly. An action created under a different run or session is
    // invisible even to the same account.
    private fun AgentCandidateAction.isInScope(scope: AgentActionScope): Boolean =
        actorAccountId == scope.accountId &&
            runId == scope.runId &&
            sessionId == scope.sessionId &&
            relationshipSpaceId == scope.relationshipSpaceId &&
            feature == scope.feature

    private fun checkScope(action: AgentCandidateAction, scope: AgentActionScope) {
        check(action.isInScope(scope)) { "agent_action_scope_mismatch:${action.candidateId}" }
    }

    // Lifecycle fields that transitions change, such as state, updatedAtEpochMs and
    // lastSubmissionId, are not compared, so a repeat create still matches an action that has
    // since been confirmed or submitted.
    private fun AgentCandidateAction.sameImmutableAction(other: AgentCandidateAction): Boolean =
        candidateId == other.candidateId &&
            actionKind == other.actionKind &&
            title == other.title &&
            summary == other.summary &&
            createdAtEpochMs == other.createdAtEpochMs &&
            expiresAtEpochMs == other.expiresAtEpochMs &&
            actorAccountId == other.actorAccountId &&
            runId == other.runId &&
            sessionId == other.sessionId &&
            relationshipSpaceId == other.relationshipSpaceId &&
            feature == other.feature &&
            payload == other.payload &&
            visibility == other.visibility &&
            confirmationLevel == other.confirmationLevel &&
            idempotencyKey == other.idempotencyKey &&
            sourceEvidence == other.sourceEvidence &&
            policyDecision == other.policyDecision &&
            guardrailTrace == other.guardrailTrace

    // Carries the submitting snapshot and its submission id out of the locked preparation into the
    // commit phase.
    private data class SubmissionPreparation(
        val action: AgentCandidateAction,
        val submissionId: String
    )
}

/**
 * Delegates to requiredAgentActionValue with the same field name.
 */
internal fun String.requiredAgentActionRepositoryValue(fieldName: String): String =
    requiredAgentActionValue(fieldName)
