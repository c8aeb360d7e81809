/*
 * Sets how a focused auth field is scrolled into view: it jumps with no animation.
 */
package com.pelvania.mobile.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec

@OptIn(ExperimentalFoundationApi::class)
object NativeAuthBringIntoViewSpec : BringIntoViewSpec {
    override val scrollAnimationSpec: AnimationSpec<Float> = snap()

    /**
     * For an item larger than the container, it scrolls by the offset so the leading edge lands at
     * the start. Otherwise it aligns the trailing edge with the container end, e.g. offset 100,
     * size 50, container 120 gives 30.
     */
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val tailEdge = offset + size
        return when {
            size > containerSize -> offset
            else -> tailEdge - containerSize
        }
    }
}
