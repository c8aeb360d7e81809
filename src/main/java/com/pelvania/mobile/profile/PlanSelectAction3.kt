package com.pelvania.mobile.profile

/**
 * Binds a single plan to the selection callback as an action.
 */
private class PlanSelectAction3(
    private val onPlanSelected: (Plan) -> Unit,
    private val plan: Plan,
) {
    operator fun invoke() {
        onPlanSelected(plan)
    }
}
