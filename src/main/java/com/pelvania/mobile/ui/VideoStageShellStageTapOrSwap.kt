/*
 * Handles a stage tap. A supplied tap callback takes priority; otherwise the swap callback runs,
 * but only when swapping is allowed.
 */
package com.pelvania.mobile.ui

import androidx.compose.ui.geometry.Offset

private class VideoStageShellStageTapOrSwap(
    private val onStageTap: (() -> Unit)?,
    private val canSwapPrimarySurface: Boolean,
    private val onSwapPrimarySurface: (() -> Unit)?,
) : (Offset) -> Unit {
    /**
     * The tap position is ignored.
     */
    override fun invoke(offset: Offset) {
        if (onStageTap != null) {
            onStageTap()
        } else if (canSwapPrimarySurface) {
            onSwapPrimarySurface?.invoke()
        }
    }
}
