/*
 * Holds one frame's particle cues with their nominal birth times, plus up to four blink cues, in
 * fixed arrays that are filled in order. Adds past capacity are dropped without notice, and clear
 * only resets the counts, so old entries stay in storage until they are overwritten.
 */
package com.pelvania.mobile.home.hero

/**
 * The default capacity is the low-quality active limit of 12 particles.
 */
internal class HeroCueBuffer(capacity: Int = HeroConfig.PARTICLE_LOW_ACTIVE_LIMIT) {
    private val particleStorage = arrayOfNulls<HeroParticleCue>(capacity)
    private val particleBirthStorage = LongArray(capacity)
    private val blinkStorage = arrayOfNulls<HeroBlinkCue>(4)

    var particleCount: Int = 0
        private set
    var blinkCount: Int = 0
        private set

    fun clear() {
        particleCount = 0
        blinkCount = 0
    }

    /**
     * Callers that give no birth time get Long.MIN_VALUE.
     */
    fun add(cue: HeroParticleCue, nominalBirthActiveNanos: Long = Long.MIN_VALUE) {
        if (particleCount < particleStorage.size) {
            particleStorage[particleCount] = cue
            // 记录该粒子的名义出生时刻。
            particleBirthStorage[particleCount] = nominalBirthActiveNanos
            particleCount += 1
        }
    }

    fun add(cue: HeroBlinkCue) {
        if (blinkCount < blinkStorage.size) {
            blinkStorage[blinkCount] = cue
            blinkCount += 1
        }
    }

    /**
     * Only indices below particleCount are current; a higher index may return a stale cue or fail
     * on the null check.
     */
    fun particleAt(index: Int): HeroParticleCue =
        particleStorage[index]!!

    fun particleNominalBirthAt(index: Int): Long = particleBirthStorage[index]

    fun blinkAt(index: Int): HeroBlinkCue =
        blinkStorage[index]!!
}
