/*
 * Holds the hero's translation, rotation in degrees and per-axis scale; the defaults, like
 * Identity, leave the hero unchanged.
 */
package com.pelvania.mobile.home.hero

internal data class HeroTransform(
    val translationX: Float = 0f,
    val translationY: Float = 0f,
    val rotationDegrees: Float = 0f,
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
) {
    companion object {
        val Identity = HeroTransform()
    }
}
