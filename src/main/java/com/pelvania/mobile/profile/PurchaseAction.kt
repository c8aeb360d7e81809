package com.pelvania.mobile.profile

/**
 * Purchases the selected plan; with no plan selected, nothing is called.
 */
private class PurchaseAction(
    private val selectedPlan: Plan?,
    private val onPurchase: (Plan) -> Unit,
) {
    operator fun invoke() {
        selectedPlan?.let(onPurchase)
    }
}
