/*
 * Pairs an x and a y float, both zero by default, as an immutable value.
 */
package com.pelvania.mobile.home.hero

internal data class HeroVector(
    val x: Float = 0f,
    val y: Float = 0f,
)
