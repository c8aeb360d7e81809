/*
 * Defaults for the underlay's parallax, starting scale and starting alpha; scrim and shadow alphas
 * all default to zero.
 */
package com.pelvania.mobile.swipeback

data class SwipeBackVisualSpec(
    val underlayParallaxFraction: Float = 0.12f,
    val underlayScaleStart: Float = 0.992f,
    val underlayAlphaStart: Float = 0.96f,
    val maxScrimAlpha: Float = 0f,
    val maxShadowAlpha: Float = 0f,
    val minShadowAlpha: Float = 0f,
)
