/*
 * Holds settings for a single glow; active decides whether the other fields apply.
 */
package com.pelvania.mobile.home.hero

internal class MutableHeroAtmosphere {
    var active: Boolean = false
    var alpha: Float = 0f
    var radiusFigureWidthFraction: Float = 0.28f
    /**
     * The alpha byte is zero, so the default colour is fully transparent.
     */
    var colorArgb: Int = 0x00FFFFFF
    var centerAnchor: HeroAnchor = HeroAnchor.BodyCenter
}
