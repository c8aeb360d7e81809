/*
 * Graphics-layer block that applies the glyph's uniform scale to both axes and shifts the glyph
 * vertically.
 */
package com.pelvania.mobile.home

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density

internal class HomeModuleGlyphGraphicsLayer(
    private val glyphVisual: HomeModuleGlyphVisual,
    private val density: Density,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = glyphVisual.scale
        graphicsLayer.scaleY = glyphVisual.scale
        // The Dp offset is converted to pixels with the captured density, so 4 dp at density 3
        // moves the glyph 12 px down, and negative offsets move it up.
        graphicsLayer.translationY = with(density) { glyphVisual.offsetY.toPx() }
    }
}
