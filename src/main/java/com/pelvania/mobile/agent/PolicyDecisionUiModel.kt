/*
 * Describes a policy check outcome for display, built through factories that validate differently
 * per status; only BLOCKED sets blocksExecution.
 */
package com.pelvania.mobile.agent

data class PolicyDecisionUiModel(
    val status: AgentPolicyDecisionStatus,
    val title: String,
    val message: String,
    val reasons: List<String> = emptyList(),
) {
    val blocksExecution: Boolean get() = status == AgentPolicyDecisionStatus.BLOCKED

    companion object {
        /**
         * Title and message are used as given, without trimming or checks, while reasons still go
         * through normalizedPolicyReasons.
         */
        fun allowed(
            title: String = "Allowed",
            message: String = "",
            reasons: List<String> = emptyList(),
        ): PolicyDecisionUiModel = PolicyDecisionUiModel(
            status = AgentPolicyDecisionStatus.ALLOWED,
            title = title,
            message = message,
            reasons = reasons.normalizedPolicyReasons(),
        )

        /**
         * The title is checked as a required value, but the message is only trimmed, so an empty
         * message is accepted.
         */
        fun warning(
            title: String,
            message: String,
            reasons: List<String> = emptyList(),
        ): PolicyDecisionUiModel = PolicyDecisionUiModel(
            status = AgentPolicyDecisionStatus.WARNING,
            title = title.requiredAgentActionValue("policy.title"),
            message = message.trim(),
            reasons = reasons.normalizedPolicyReasons(),
        )

        /**
         * Both title and message go through requiredAgentActionValue, each with its own field
         * label.
         */
        fun blocked(
            title: String,
            message: String,
            reasons: List<String> = emptyList(),
        ): PolicyDecisionUiModel = PolicyDecisionUiModel(
            status = AgentPolicyDecisionStatus.BLOCKED,
            title = title.requiredAgentActionValue("policy.title"),
            message = message.requiredAgentActionValue("policy.message"),
            reasons = reasons.normalizedPolicyReasons(),
        )
    }
}
