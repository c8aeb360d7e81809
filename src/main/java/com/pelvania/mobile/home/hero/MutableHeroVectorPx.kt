package com.pelvania.mobile.home.hero

/**
 * Reusable scene vector (a velocity or offset in pixels), overwritten in place.
 */
class MutableHeroVectorPx {
    var x: Float = 0f
    var y: Float = 0f

    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
    }
}
