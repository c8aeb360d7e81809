package com.pelvania.mobile.home.hero

/** Per-cue placement spec. */
data class HeroAtmosphereCueSpec(
    val cue: HeroAtmosphereCue,
    val centerAnchor: HeroAnchor = HeroAnchor.BodyCenter,
    /** Width as a fraction of the reference figure width. */
    val widthFigureFraction: Float = 1f,
    /** Height as a fraction of the reference figure height. */
    val heightFigureFraction: Float = 1f,
    /** Width derives from D. */
    val widthUsesD: Boolean = false,
    val colorArgb: Int = 0xFFFFD05C.toInt(),
)
