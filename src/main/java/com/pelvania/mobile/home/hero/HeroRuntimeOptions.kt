/*
 * Bundles engine settings with defaults: the V3 renderer, Standard quality, outputHz 0 and no
 * seed. It also holds optional hooks for engine readiness, per-frame debug input and freezing at a
 * given active time.
 */
package com.pelvania.mobile.home.hero

data class HeroRuntimeOptions(
    val renderer: HeroRendererVersion = HeroRendererVersion.V3,
    val quality: HeroQuality = HeroQuality.Standard,
    val outputHz: Int = 0,
    val seed: Long? = null,
    val onEngineReady: ((HeroEngine) -> Unit)? = null,
    val debugFrameInput: ((HeroEngine, Long, Long) -> Unit)? = null,
    val debugFreezeAtActiveNanos: Long? = null,
)
