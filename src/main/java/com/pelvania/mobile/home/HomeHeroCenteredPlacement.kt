/*
 * Holds the hero scene height, figure top and vertical figure offset in Dp; the constructor is
 * private.
 */
package com.pelvania.mobile.home

import androidx.compose.ui.unit.Dp

internal data class HomeHeroCenteredPlacement private constructor(
    val sceneHeight: Dp,
    val figureTop: Dp,
    val figureOffsetY: Dp,
)
