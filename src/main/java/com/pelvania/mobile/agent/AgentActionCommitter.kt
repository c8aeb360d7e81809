/*
 * Commits a candidate action under an idempotency key and returns a receipt.
 */
package com.pelvania.mobile.agent

interface AgentActionCommitter {
    suspend fun commit(
        action: AgentCandidateAction,
        idempotencyKey: String,
    ): AgentActionCommitReceipt
}
