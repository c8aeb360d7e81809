/*
 * Begins a row drag on an active surface. It cancels any running swipe animation and clears the
 * recorded release offset. It then seeds dragOffset from the animated position and only then marks
 * the row as dragging. The touch position passed in is ignored.
 */
package com.pelvania.mobile.countdown

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.Job

internal class CountdownListItemDragStart(
    private val isActiveSurface: Boolean,
    private val swipeOffset: Animatable<Float, AnimationVector1D>,
    private val swipeAnimationJob: MutableState<Job?>,
    private val releaseOffset: MutableState<Float?>,
    private val dragOffset: MutableState<Float>,
    private val isDragging: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (isActiveSurface) {
            swipeAnimationJob.value?.cancel()
            releaseOffset.value = null
            // Seeding from swipeOffset.value lets a drag that interrupts an animation continue
            // from where the row is now. For example, a row caught at -60 starts dragging from -60
            // rather than from the old drag value.
            dragOffset.value = swipeOffset.value
            isDragging.value = true
        }
    }
}
