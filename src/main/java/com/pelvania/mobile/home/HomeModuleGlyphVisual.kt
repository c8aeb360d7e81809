/*
 * Holds the scale and vertical offset used to draw a module glyph.
 */
package com.pelvania.mobile.home

import androidx.compose.ui.unit.Dp

data class HomeModuleGlyphVisual(
    val scale: Float,
    val offsetY: Dp,
)
