package com.pelvania.mobile.lifecapsule.coshoot

/**
 * An axis-aligned rectangle in pixels, used for month cells and export cells.
 */
data class CoShootRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
}
