/*
 * Holds one ring point in polar form: an angle plus radial band bounds.
 */
package com.pelvania.mobile.app

private data class RingPolarPoint(
    val angleDegrees: Float,
    val baseRadius: Float,
    val radiusOffset: Float,
    val minRadius: Float,
    val maxRadius: Float,
)
