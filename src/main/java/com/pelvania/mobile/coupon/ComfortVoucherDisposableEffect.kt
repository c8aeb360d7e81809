/*
 * Compose effect cleanup that cancels the view model's active loads on dispose, but only when
 * built with isActiveSurface set to true.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.DisposableEffectResult

internal class ComfortVoucherDisposableEffect(
    private val isActiveSurface: Boolean,
    private val viewModel: ComfortVoucherViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        if (isActiveSurface) viewModel.cancelActiveLoads()
    }
}
