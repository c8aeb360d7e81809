/*
 * Bundles the hero's quality level, a seed and the tap-burst, blink, gaze and breath settings,
 * each defaulting to its own config's defaults; the companion holds shared timings and particle
 * limits.
 */
package com.pelvania.mobile.home.hero

data class HeroConfig(
    val quality: HeroQuality = HeroQuality.Standard,
    val masterSeed: Long = 21508021131829614L,
    val tapBurst: HeroTapBurstConfig = HeroTapBurstConfig(),
    val blink: HeroBlinkConfig = HeroBlinkConfig(),
    val gaze: HeroGazeConfig = HeroGazeConfig(),
    val breath: HeroBreathConfig = HeroBreathConfig()
) {
    companion object {
        /**
         * Durations are in nanoseconds, so this is 350 ms.
         */
        const val TAP_HAPTIC_COOLDOWN_NANOS = 350_000_000L
        const val NORMAL_REACTION_START_COOLDOWN_NANOS = 400_000_000L
        const val LONG_FRAME_GAP_NANOS = 250_000_000L
        const val PENDING_REACTION_TTL_NANOS = 500_000_000L
        const val PARTICLE_POOL_CAPACITY = 48
        const val PARTICLE_STANDARD_ACTIVE_LIMIT = 32
        const val PARTICLE_LOW_ACTIVE_LIMIT = 12
        const val PARTICLE_MAX_BIRTHS_PER_FRAME = 12
    }
}
