/*
 * Exception for a failed agent action commit that records whether the failure may be retried; the
 * two factories set that flag and pass the reason through requiredAgentActionValue under the label
 * "reason".
 */
package com.pelvania.mobile.agent

/**
 * Callers read retryable to choose between retrying and giving up.
 */
class AgentActionCommitException(
    val retryable: Boolean,
    reason: String,
) : IllegalStateException(reason) {
    companion object {
        fun retryable(reason: String): AgentActionCommitException =
            AgentActionCommitException(retryable = true, reason = reason.requiredAgentActionCommitReason())

        fun terminal(reason: String): AgentActionCommitException =
            AgentActionCommitException(retryable = false, reason = reason.requiredAgentActionCommitReason())
    }
}

internal fun String.requiredAgentActionCommitReason(): String = requiredAgentActionValue("reason")
