/*
 * Forwards the chosen card index straight to the view model's chooseDrawCard.
 */
package com.pelvania.mobile.plan

internal class PelvaniaChooseDrawCard(
    private val viewModel: PelvaniaContractViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.chooseDrawCard(index)
    }
}
