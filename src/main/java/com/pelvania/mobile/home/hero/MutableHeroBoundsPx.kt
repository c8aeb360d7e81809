package com.pelvania.mobile.home.hero

/**
 * Reusable axis-aligned scene box in pixels.
 */
class MutableHeroBoundsPx {
    var left: Float = 0f
    var top: Float = 0f
    var right: Float = 0f
    var bottom: Float = 0f

    /**
     * Edges that only touch do not overlap.
     */
    fun intersects(left: Float, top: Float, right: Float, bottom: Float): Boolean =
        left < this.right && right > this.left && top < this.bottom && bottom > this.top
}
