/*
 * Immutable data class of six float parameters for one heart-rain element.
 */
package com.pelvania.mobile.chat

internal data class HeartRainSeed(
    val xFraction: Float,
    val delay: Float,
    val sizeDp: Float,
    val swayFraction: Float,
    val phase: Float,
    val rotation: Float,
)
