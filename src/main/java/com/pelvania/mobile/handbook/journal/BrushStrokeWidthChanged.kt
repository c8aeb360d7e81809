/*
 * Stores a clamped stroke width, and bumps the session generation only when the stored width
 * really changes.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class BrushStrokeWidthChanged(
    private val brushStrokeWidth: MutableState<Float>,
    private val brushSessionGeneration: MutableState<Long>
) : (Float) -> Unit {
    override fun invoke(width: Float) {
        // For example, 40f clamps to 32f; if 32f is already stored, the generation is not bumped.
        val normalized = width.coerceIn(2f, 32f)
        if (brushStrokeWidth.value != normalized) {
            brushSessionGeneration.value += 1L
        }
        brushStrokeWidth.value = normalized
    }
}
