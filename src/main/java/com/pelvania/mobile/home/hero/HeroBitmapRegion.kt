/*
 * Holds a rectangle as four integer pixel edges.
 */
package com.pelvania.mobile.home.hero

data class HeroBitmapRegion(
    val leftPx: Int,
    val topPx: Int,
    val rightPx: Int,
    val bottomPx: Int
)
