/*
 * Applies the measurement's fallbackScale to both axes of the graphics layer, so the day number is
 * scaled evenly at draw time without being measured again.
 */
package com.pelvania.mobile.countdown

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class CountdownListDayNumberGraphicsLayer(
    private val measurement: CountdownListDayNumberMeasurement,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = measurement.fallbackScale
        graphicsLayer.scaleY = measurement.fallbackScale
    }
}
