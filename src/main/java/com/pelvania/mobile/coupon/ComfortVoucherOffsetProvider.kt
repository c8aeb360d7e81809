/*
 * Returns the current animated offset on each call, ignoring the Density argument because the
 * value is already an integer pixel offset.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

private class ComfortVoucherOffsetProvider(
    private val animatedOffset: State<IntOffset>,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return animatedOffset.value
    }
}
