/*
 * Identifies where an agent action came from; normalized() returns a cleaned copy for validation.
 */
package com.pelvania.mobile.agent

data class AgentSourceEvidence(
    val sourceType: String,
    val sourceId: String,
    val sourceRevision: String? = null,
) {
    /**
     * Type and id go through requiredAgentActionValue with labelled field names, while a blank
     * revision becomes null, e.g. "  " gives null and " r2 " gives "r2".
     */
    internal fun normalized(): AgentSourceEvidence =
        copy(
            sourceType = sourceType.requiredAgentActionValue("sourceEvidence.sourceType"),
            sourceId = sourceId.requiredAgentActionValue("sourceEvidence.sourceId"),
            sourceRevision = sourceRevision?.trim()?.takeIf { it.isNotEmpty() },
        )
}
