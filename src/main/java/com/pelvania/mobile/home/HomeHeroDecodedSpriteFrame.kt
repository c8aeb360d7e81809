/*
 * Pairs a decoded hero sprite bitmap with its decoder generation value.
 */
package com.pelvania.mobile.home

import androidx.compose.ui.graphics.ImageBitmap

internal data class HomeHeroDecodedSpriteFrame(
    val bitmap: ImageBitmap,
    val generation: HomeHeroSpriteDecoderGeneration,
)
