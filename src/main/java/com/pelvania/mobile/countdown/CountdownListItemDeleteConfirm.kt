/*
 * Confirms a swipe-revealed delete. On an active surface it zeroes the row's settled offset,
 * starts the swipe animation back to 0f, calls onDelete and returns true. On an inactive surface
 * it touches no state and returns false. The Boolean result tells the caller whether the delete
 * ran.
 */
package com.pelvania.mobile.countdown

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.pelvania.mobile.app.ListenBondMotionProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CountdownListItemDeleteConfirm(
    private val isActiveSurface: Boolean,
    private val onDelete: () -> Unit,
    private val settledOffset: MutableState<Float>,
    private val scope: CoroutineScope,
    private val swipeAnimationJob: MutableState<Job?>,
    private val releaseOffset: MutableState<Float?>,
    private val swipeOffset: Animatable<Float, AnimationVector1D>,
    private val motionProfile: ListenBondMotionProfile,
) : () -> Boolean {
    override fun invoke(): Boolean {
        if (!isActiveSurface) return false
        // Zeroing settledOffset records the closed position as the row's resting target, which
        // matches the animation's targetOffset of 0f.
        settledOffset.value = 0f
        scope.animateCountdownListSwipeTo(
            swipeAnimationJob = swipeAnimationJob,
            releaseOffset = releaseOffset,
            swipeOffset = swipeOffset,
            motionProfile = motionProfile,
            targetOffset = 0f,
        )
        // invoke is not a suspend function, so onDelete runs as soon as the close animation has
        // been started and does not wait for it to finish.
        onDelete()
        return true
    }
}
