/*
 * Fixed dp dimensions for each hero particle shape, held as compile-time constants.
 */
package com.pelvania.mobile.home.hero

object HeroParticleVisualConfig {
    /**
     * Curl and arc share one 10 by 16 box with base size 10.
     */
    const val SteamCurlWidthDp = 10f
    const val SteamCurlHeightDp = 16f
    const val SteamCurlBaseSizeDp = 10f
    const val ShortArcWidthDp = 10f
    const val ShortArcHeightDp = 16f
    const val ShortArcBaseSizeDp = 10f
    const val MoteDiameterDp = 3f
    const val GlintDiameterDp = 4.5f
    const val TinyStarDiameterDp = 8f
}
