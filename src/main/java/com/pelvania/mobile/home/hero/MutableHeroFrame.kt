/*
 * Collects every per-frame output (body transform, face, gaze, expression, glows, accents,
 * particles and an optional haptic cue) in one reused object. Nested parts are created once and
 * never replaced, so callers mutate them in place instead of allocating each frame.
 */
package com.pelvania.mobile.home.hero

/**
 * Mutable scratch frame. Array slots are allocated once and reused.
 */
class MutableHeroFrame {
    var frameSequence: Long = 0L
    var blinkDrawToken: Long = 0L
    /**
     * Starts at 1, unlike the other counters, which start at 0.
     */
    var sessionEpoch: Long = 1L
    var behaviorInstanceId: Long = 0L
    var renderMode: HeroRenderMode = HeroRenderMode.StaticFallback
    var fxQuality: HeroQuality = HeroQuality.Standard
    val body = MutableHeroBodyTransform()
    val face = MutableHeroFace()
    val gaze = MutableHeroGaze()
    internal val classicExpression = MutableHeroClassicExpression()
    internal val atmosphere = MutableHeroAtmosphere()
    internal val atmospheres = MutableHeroAtmosphereOutput()
    val accents = MutableHeroAccentOutput()
    /**
     * Fixed at 48 slots; particleCount tracks how many are in use.
     */
    val particles = Array(48) { HeroParticleFrame() }
    var particleCount: Int = 0
    internal var hapticCue: HeroHapticCue? = null

    /**
     * Resets particles, accents and glows, but leaves body, face, gaze and the haptic cue
     * untouched.
     */
    fun clearDecorations() {
        clearParticles()
        accents.clear()
        atmospheres.clear()
        // Only active and alpha are reset; radius, colour and anchor keep their last values.
        atmosphere.active = false
        atmosphere.alpha = 0f
    }

    /**
     * Marks every slot inactive so stale particles are not drawn even past the count.
     */
    fun clearParticles() {
        particleCount = 0
        particles.forEach { particle -> particle.active = false }
    }
}
