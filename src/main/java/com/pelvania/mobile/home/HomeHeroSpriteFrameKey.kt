/*
 * Cache key: each resource, frame index and pixel-size combination is cached separately.
 */
package com.pelvania.mobile.home

internal data class HomeHeroSpriteFrameKey(
    val resId: Int,
    val frameIndex: Int,
    val targetDimensionPx: Int,
)
