/*
 * Builds the tab-switch transition as a fade-in of the new content played together with a fade-out
 * of the old content. Both fades use the same animation spec derived from the motion profile, so
 * their timing matches. The result does not depend on which tabs are involved, so every tab change
 * animates the same way.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.listenBondFadeAnimationSpec

internal class CoReadingModernListTransition(
 private val motionProfile: ListenBondMotionProfile,
) : (AnimatedContentTransitionScope<CoReadingRecordsTab>) -> ContentTransform {
 override fun invoke(state: AnimatedContentTransitionScope<CoReadingRecordsTab>): ContentTransform {
  return fadeIn(
   animationSpec = listenBondFadeAnimationSpec(motionProfile),
  ) togetherWith fadeOut(
   animationSpec = listenBondFadeAnimationSpec(motionProfile),
  )
 }
}
