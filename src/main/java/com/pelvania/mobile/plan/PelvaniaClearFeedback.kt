/*
 * No-argument callback that delegates to the view model's clearFeedback.
 */
package com.pelvania.mobile.plan

internal class PelvaniaClearFeedback(
    private val viewModel: PelvaniaContractViewModel
) : () -> Unit {
    override fun invoke() = viewModel.clearFeedback()
}
