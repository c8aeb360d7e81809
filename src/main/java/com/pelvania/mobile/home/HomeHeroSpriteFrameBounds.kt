/*
 * Edges of one frame's region in the source image, in pixels, passed to Rect for decodeRegion.
 */
package com.pelvania.mobile.home

internal data class HomeHeroSpriteFrameBounds(val left: Int, val top: Int, val right: Int, val bottom: Int)
