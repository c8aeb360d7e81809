/*
 * Stores a new brush opacity, and bumps the brush session generation only when the value differs
 * by exact float comparison.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class BrushOpacityChanged(
    private val brushOpacity: MutableState<Float>,
    private val brushSessionGeneration: MutableState<Long>
) : (Float) -> Unit {
    override fun invoke(opacity: Float) {
        if (brushOpacity.value != opacity) {
            brushSessionGeneration.value += 1L
        }
        brushOpacity.value = opacity
    }
}
