/*
 * Supplies the AnimatedContent transition for the own-voice area as a cross-fade, with both the
 * fade-in and fade-out specs built from the same motion profile.
 */
package com.pelvania.mobile.records

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.listenBondFadeAnimationSpec

internal class VoiceAreaFadeTransition(
    private val motion: ListenBondMotionProfile,
) : (AnimatedContentTransitionScope<OwnVoiceContent>) -> ContentTransform {
    /**
     * The scope is never read, so every change of content uses the same fade whatever the initial
     * or target state.
     */
    override fun invoke(
        scope: AnimatedContentTransitionScope<OwnVoiceContent>,
    ): ContentTransform = (fadeIn(listenBondFadeAnimationSpec(motion)) togetherWith
        fadeOut(listenBondFadeAnimationSpec(motion)))
}
