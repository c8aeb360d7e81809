package com.pelvania.mobile.handbook

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.listenBondContentChangeTransform

private class BookTabStripContentTransform(
    private val motionProfile: ListenBondMotionProfile,
) : (AnimatedContentTransitionScope<List<RelationshipHandbookPageKey>>) -> ContentTransform {
    /**
     * The scope is ignored, so every change of the page-key list gets the same transform, entering
     * from 0.08 alpha.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<List<RelationshipHandbookPageKey>>): ContentTransform =
        listenBondContentChangeTransform(
            profile = motionProfile,
            initialAlpha = 0.08f,
        )
}
