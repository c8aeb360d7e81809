/*
 * Immutable 2D float point, defaulting to the origin (0, 0).
 */
package com.pelvania.mobile.home.hero

data class HeroPoint(val x: Float = 0f, val y: Float = 0f)
