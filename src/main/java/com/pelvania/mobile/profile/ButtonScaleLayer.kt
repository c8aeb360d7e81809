/*
 * Copies the current value of a scale state into a graphics layer's horizontal and vertical scale.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

private class ButtonScaleLayer(private val buttonScale: State<Float>) {
    operator fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Both axes get the same value, so a scale of 0.95 shrinks the button evenly to 95% of its
        // size.
        graphicsLayer.scaleX = buttonScale.value
        graphicsLayer.scaleY = buttonScale.value
    }
}
