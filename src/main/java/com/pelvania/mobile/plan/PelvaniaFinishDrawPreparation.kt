/*
 * Callback that launches a coroutine in the UI scope to finish the draw animation, close the draw
 * and request back with false.
 */
package com.pelvania.mobile.plan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PelvaniaFinishDrawPreparation(
    private val uiScope: CoroutineScope,
    private val viewModel: PelvaniaContractViewModel,
    private val onBackRequested: (Boolean) -> Boolean
) : (PelvaniaContractDrawPreparation) -> Unit {
    override fun invoke(preparation: PelvaniaContractDrawPreparation) {
        uiScope.launch {
            // join suspends until the returned job completes, so closing and going back wait for
            // the animation.
            viewModel.finishDrawAnimation(preparation).join()
            viewModel.closeDraw()
            onBackRequested(false)
        }
    }
}
