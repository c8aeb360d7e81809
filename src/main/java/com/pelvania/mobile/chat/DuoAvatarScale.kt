/*
 * A graphics-layer block that enlarges content by 12% on both axes.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.graphics.GraphicsLayerScope

private object DuoAvatarScale : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = 1.12f
        graphicsLayer.scaleY = 1.12f
    }
}
