/*
 * Float rectangle with derived size and centre; inset and outset return new copies, intersects
 * uses strict comparisons so touching edges do not overlap, and contains counts border points as
 * inside.
 */
package com.pelvania.mobile.home.hero

data class HeroRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) * 0.5f
    val centerY: Float get() = (top + bottom) * 0.5f

    fun inset(delta: Float): HeroRect = HeroRect(left + delta, top + delta, right - delta, bottom - delta)
    fun outset(horizontal: Float, vertical: Float): HeroRect = HeroRect(left - horizontal, top - vertical, right + horizontal, bottom + vertical)
    fun intersects(other: HeroRect): Boolean = left < other.right && right > other.left && top < other.bottom && bottom > other.top
    fun contains(point: HeroPoint): Boolean = point.x >= left && point.x <= right && point.y >= top && point.y <= bottom
}
