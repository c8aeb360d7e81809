/*
 * Calls the swap callback on a stage tap if swapping is allowed; a null callback makes the tap a
 * no-op.
 */
package com.pelvania.mobile.ui

import androidx.compose.ui.geometry.Offset

private class VideoStageShellStageTapSwap(
    private val canSwapPrimarySurface: Boolean,
    private val onSwapPrimarySurface: (() -> Unit)?,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (canSwapPrimarySurface) {
            onSwapPrimarySurface?.invoke()
        }
    }
}
