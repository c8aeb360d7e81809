/*
 * Scales a graphics layer to 1.12 on both axes, so a 50-unit avatar draws 56 units wide and keeps
 * its proportions.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.graphics.GraphicsLayerScope

private object BubbleAvatarGraphicsLayer : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = 1.12f
        graphicsLayer.scaleY = 1.12f
    }
}
