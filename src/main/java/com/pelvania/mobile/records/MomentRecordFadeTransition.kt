/*
 * Serves as the transition function for Boolean-keyed animated content: new content fades in while
 * old content fades out at the same time, both timed by the given motion profile.
 */
package com.pelvania.mobile.records

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.listenBondFadeAnimationSpec

internal class MomentRecordFadeTransition(
    private val motion: ListenBondMotionProfile
) : (AnimatedContentTransitionScope<Boolean>) -> ContentTransform {
    /**
     * The scope is ignored, so switching either way between true and false gets the same
     * crossfade.
     */
    override fun invoke(
        scope: AnimatedContentTransitionScope<Boolean>
    ): ContentTransform = fadeIn(
        animationSpec = listenBondFadeAnimationSpec(motion)
    ) togetherWith fadeOut(
        animationSpec = listenBondFadeAnimationSpec(motion)
    )
}
