package com.pelvania.mobile.home.hero

private val GlowStops = floatArrayOf(0f, 0.58f, 1f)

/**
 * Accent 的 [HeroAccentFrame.geometryEpoch] 须与 [HeroRendererGeometry.Resolved.geometryEpoch] 一致才算匹配；
 * 任一方 epoch 为 0 时放行。
 */
internal fun HeroAccentFrame.geometryEpochMatches(geometry: HeroRendererGeometry.Resolved): Boolean {
    if (geometry.geometryEpoch == 0L || geometryEpoch == 0L) return true
    // Nonzero epochs must be equal. For example, 3 against 4 fails.
    return geometryEpoch == geometry.geometryEpoch
}
