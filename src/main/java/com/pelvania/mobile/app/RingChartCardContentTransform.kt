/*
 * Supplies the animation for a change of the ring chart card's curve list, using the horizontal
 * content-change transform built from the stored motion profile.
 */
package com.pelvania.mobile.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform

internal class RingChartCardContentTransform(
    private val motionProfile: ListenBondMotionProfile
) : (AnimatedContentTransitionScope<List<RelationshipRingCurve>>) -> ContentTransform {
    /**
     * The transition scope is not read, so every change gets the same transform.
     */
    override fun invoke(transitionScope: AnimatedContentTransitionScope<List<RelationshipRingCurve>>): ContentTransform {
        return listenBondHorizontalContentChangeTransform(
            profile = motionProfile
        )
    }
}
