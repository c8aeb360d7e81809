package com.pelvania.mobile.home.hero

/**
 * Reusable scene point in pixels, overwritten in place on per-frame paths.
 */
class MutableHeroPointPx {
    var x: Float = 0f
    var y: Float = 0f

    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
    }
}
