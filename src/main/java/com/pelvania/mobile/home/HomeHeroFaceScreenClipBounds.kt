/*
 * Holds the left, top, right and bottom edges of a rectangle as floats.
 */
package com.pelvania.mobile.home

internal data class HomeHeroFaceScreenClipBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
