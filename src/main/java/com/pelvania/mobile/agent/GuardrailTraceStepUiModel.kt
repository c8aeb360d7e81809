/*
 * Pairs one guardrail's id and label with its policy decision.
 */
package com.pelvania.mobile.agent

data class GuardrailTraceStepUiModel(
    val guardrailId: String,
    val label: String,
    val decision: PolicyDecisionUiModel,
)
