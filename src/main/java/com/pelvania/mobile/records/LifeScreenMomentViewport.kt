/*
 * Holds a viewport's size and per-axis scale factors, and maps rectangles into it by scaling each
 * axis independently.
 */
package com.pelvania.mobile.records

internal data class LifeScreenMomentViewport(
    val widthPx: Float,
    val heightPx: Float,
    val scaleX: Float,
    val scaleY: Float,
    val visualScale: Float,
) {
    fun mapRect(rect: LifeScreenMomentRect): LifeScreenMomentRect {
        // Example: with scaleX 2 and scaleY 0.5, a rect at (10, 40) sized 20 by 8 maps to (20, 20)
        // sized 40 by 4.
        val mapped = LifeScreenMomentRect(
            leftPx = rect.leftPx * scaleX,
            topPx = rect.topPx * scaleY,
            widthPx = rect.widthPx * scaleX,
            heightPx = rect.heightPx * scaleY,
        )
        return mapped
    }
}
