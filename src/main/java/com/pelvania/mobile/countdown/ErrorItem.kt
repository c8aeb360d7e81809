/*
 * Animates the form's error message into view whenever errorMessage holds a non-null value. It
 * fades the text in and slides it up, with timing taken from the motion profile.
 */
package com.pelvania.mobile.countdown

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.listenBondFadeAnimationSpec
import com.pelvania.mobile.app.listenBondTimedAnimationSpec

/**
 * Error state item.
 */
@Composable
internal fun ErrorItem(
    columnScope: ColumnScope,
    motionProfile: ListenBondMotionProfile,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
) {
                        // Only an enter transition is given, so hiding uses AnimatedVisibility's
                        // default exit. ErrorSlideOffset starts the text a third of its height
                        // lower: for a 48 px tall text, the slide starts 16 px down. The slide
                        // lasts pageEnterDurationMs, converted to Long.
                        columnScope.AnimatedVisibility(
                            visible = errorMessage.value != null,
                            enter = fadeIn(
                                animationSpec = listenBondFadeAnimationSpec(motionProfile),
                            ) + slideInVertically(
                                animationSpec = listenBondTimedAnimationSpec(
                                    profile = motionProfile,
                                    durationMs = motionProfile.pageEnterDurationMs.toLong(),
                                ),
                                initialOffsetY = ErrorSlideOffset,
                            ),
                        ) {
                            // The text reads the same holder, so it may see null while the exit
                            // animation is still running.
                            ErrorText(errorMessage)
                        }
}
