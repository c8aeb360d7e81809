package com.pelvania.mobile.home.hero

/**
 * 特效舞台相对 Hero viewport 的 baseline 放置。
 */
data class HeroFxViewportLayout(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
    val originX: Float,
    val originY: Float,
)
