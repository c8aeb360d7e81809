/*
 * Lifecycle states of an agent action, from candidate to outcome.
 */
package com.pelvania.mobile.agent

enum class AgentActionState {
    CANDIDATE_CREATED,
    CONFIRMED,
    SUBMITTING,
    SUBMITTED,
    REJECTED,
    POLICY_REJECTED,
    FAILED_RETRYABLE,
    FAILED_TERMINAL,
    EXPIRED,
}
