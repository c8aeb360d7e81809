package com.pelvania.mobile.plan

/**
 * Forwards the tapped card index unchanged to chooseDrawCard, with no bounds check.
 */
private class PelvaniaChooseDrawCard(
    private val viewModel: PelvaniaContractViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.chooseDrawCard(index)
    }
}
