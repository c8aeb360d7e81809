/*
 * Ends a row drag on an active surface by choosing a resting offset and animating to it.
 * settleCountdownListSwipe picks the offset from the last drag offset, revealWidthPx and
 * layoutDirection. The result is stored in settledOffset, and the swipe then animates from the
 * released position to that target. Unlike CountdownListItemResetSwipe, the target comes from the
 * drag instead of being fixed at zero.
 */
package com.pelvania.mobile.countdown

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.LayoutDirection
import com.pelvania.mobile.app.ListenBondMotionProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CountdownListItemSettleSwipe(
    private val isActiveSurface: Boolean,
    private val revealWidthPx: Float,
    private val layoutDirection: LayoutDirection,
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
            val currentDragOffset = dragOffset.value
            // The resting offset depends on how far the drag went relative to revealWidthPx and on
            // layoutDirection. The exact rule is in settleCountdownListSwipe.
            val settledOffsetValue = settleCountdownListSwipe(
                currentDragOffset,
                revealWidthPx,
                layoutDirection,
            )
            isDragging.value = false
            // settledOffset is updated before the animation starts, so it holds the final target
            // even while swipeOffset is still moving toward it.
            settledOffset.value = settledOffsetValue
            // The same settledOffsetValue is used both as the stored target and as the animation
            // target, so the two cannot disagree.
            scope.animateCountdownListSwipeTo(
                swipeAnimationJob = swipeAnimationJob,
                releaseOffset = releaseOffset,
                swipeOffset = swipeOffset,
                motionProfile = motionProfile,
                targetOffset = settledOffsetValue,
                releasedOffset = currentDragOffset,
            )
        }
    }
}
