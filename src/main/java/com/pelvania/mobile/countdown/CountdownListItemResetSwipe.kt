/*
 * Closes a row's swipe on an active surface. It captures the last drag offset, ends the drag, sets
 * the settled target to zero and animates the swipe back to 0f, passing the captured offset as the
 * release point. It takes the same state holders as CountdownListItemSettleSwipe, but its target
 * is always zero, however far the row was dragged.
 */
package com.pelvania.mobile.countdown

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.pelvania.mobile.app.ListenBondMotionProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CountdownListItemResetSwipe(
    private val isActiveSurface: Boolean,
    private val dragOffset: MutableState<Float>,
    private val isDragging: MutableState<Boolean>,
    private val settledOffset: MutableState<Float>,
    private val scope: CoroutineScope,
    private val swipeAnimationJob: MutableState<Job?>,
    private val releaseOffset: MutableState<Float?>,
    private val swipeOffset: Animatable<Float, AnimationVector1D>,
    private val motionProfile: ListenBondMotionProfile,
) : () -> Unit {
    override fun invoke() {
        if (isActiveSurface) {
            // The drag position is read into a local so the exact value where the gesture ended is
            // passed to the animation as releasedOffset.
            val currentDragOffset = dragOffset.value
            isDragging.value = false
            // settledOffset is set to 0f before the animation launches, so it already holds the
            // closed target while the row is still moving.
            settledOffset.value = 0f
            scope.animateCountdownListSwipeTo(
                swipeAnimationJob = swipeAnimationJob,
                releaseOffset = releaseOffset,
                swipeOffset = swipeOffset,
                motionProfile = motionProfile,
                targetOffset = 0f,
                releasedOffset = currentDragOffset,
            )
        }
    }
}
