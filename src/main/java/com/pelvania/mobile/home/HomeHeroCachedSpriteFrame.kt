/*
 * Pairs a cached hero sprite bitmap with its decoder generation value.
 */
package com.pelvania.mobile.home

import androidx.compose.ui.graphics.ImageBitmap

internal data class HomeHeroCachedSpriteFrame(
    val bitmap: ImageBitmap,
    val generation: HomeHeroSpriteDecoderGeneration,
)
