/*
 * Holds the ordered guardrail steps of one trace; the trace blocks if any step blocks.
 */
package com.pelvania.mobile.agent

data class GuardrailTraceUiModel(
    val traceId: String? = null,
    val steps: List<GuardrailTraceStepUiModel> = emptyList(),
) {
    /**
     * False for an empty step list, as from empty().
     */
    val hasBlockingStep: Boolean get() = steps.any { it.decision.blocksExecution }

    companion object {
        fun empty(): GuardrailTraceUiModel = GuardrailTraceUiModel()
    }
}
