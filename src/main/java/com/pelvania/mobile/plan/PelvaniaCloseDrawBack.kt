/*
 * Callback that closes the draw and then calls onBackRequested with false.
 */
package com.pelvania.mobile.plan

internal class PelvaniaCloseDrawBack(
    private val viewModel: PelvaniaContractViewModel,
    private val onBackRequested: (Boolean) -> Boolean
) : () -> Unit {
    override fun invoke() {
        viewModel.closeDraw()
        onBackRequested(false)
    }
}
