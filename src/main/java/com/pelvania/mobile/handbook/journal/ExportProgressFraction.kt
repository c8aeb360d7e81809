/*
 * Reads the current export progress clamped to 0..1, so 1.2 reads as 1 and -0.1 as 0.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class ExportProgressFraction(
    private val exportProgress: MutableState<Float>,
) : () -> Float {
    override fun invoke(): Float = exportProgress.value.coerceIn(0f, 1f)
}
