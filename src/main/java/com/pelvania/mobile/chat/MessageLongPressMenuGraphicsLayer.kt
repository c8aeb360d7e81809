/*
 * Graphics-layer block that gives the long-press menu's layer its rounded shape and shadow
 * elevation, with clipping left off so content is not cut to that shape.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.GraphicsLayerScope

private class MessageLongPressMenuGraphicsLayer(
    private val menuShape: RoundedCornerShape,
    private val shadowElevation: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.shape = menuShape
        graphicsLayer.clip = false
        graphicsLayer.shadowElevation = shadowElevation
    }
}
