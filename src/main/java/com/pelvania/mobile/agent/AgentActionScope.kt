/*
 * Scope that an agent action belongs to; normalized() checks required fields and tidies the
 * optional space, and stableIdentity builds a key from that normalized copy.
 */
package com.pelvania.mobile.agent

data class AgentActionScope(
    val accountId: String,
    val runId: String,
    val sessionId: String,
    val relationshipSpaceId: String? = null,
    val feature: String,
) {
    internal fun normalized(): AgentActionScope =
        copy(
            accountId = accountId.requiredAgentActionValue("accountId"),
            runId = runId.requiredAgentActionValue("runId"),
            sessionId = sessionId.requiredAgentActionValue("sessionId"),
            relationshipSpaceId = relationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() },
            feature = feature.requiredAgentActionValue("feature"),
        )

    internal val stableIdentity: String
        get() = normalized().let {
            // Joined with NUL and a missing space adds an empty slot, so fields keep fixed
            // positions, e.g. a, r, s, no space, f gives a␀r␀s␀␀f.
            listOf(
                it.accountId,
                it.runId,
                it.sessionId,
                it.relationshipSpaceId.orEmpty(),
                it.feature,
            ).joinToString(separator = "\u0000")
        }
}
