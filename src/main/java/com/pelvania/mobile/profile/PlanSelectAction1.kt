package com.pelvania.mobile.profile

/**
 * Binds one plan to its selection callback as an argument-free action.
 */
private class PlanSelectAction1(
    private val onPlanSelected: (Plan) -> Unit,
    private val plan: Plan,
) {
    operator fun invoke() {
        onPlanSelected(plan)
    }
}
