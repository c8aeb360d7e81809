/*
 * Layout callback that records the hero's bounds, measured relative to its parent, as a protected
 * rectangle in shared state.
 */
package com.pelvania.mobile.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import com.pelvania.mobile.home.hero.HeroRect
import kotlin.collections.listOf

internal class HeroProtectedRectsUpdater(
    private val heroProtectedRectsDelegate: MutableState<List<HeroRect>>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        val bounds = coordinates.boundsInParent()
        // Each layout pass replaces the whole list instead of appending, so after any call it
        // holds exactly one rectangle.
        heroProtectedRectsDelegate.value = listOf(
            HeroRect(
                left = bounds.left,
                top = bounds.top,
                right = bounds.right,
                bottom = bounds.bottom,
            )
        )
    }
}
