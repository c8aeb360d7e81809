/*
 * Tracks one running behavior score at a time and, on each advance, emits the blink and particle
 * cues whose offsets were crossed since the previous call. Calling start or cancel resets all
 * per-run state. advance checks blinks and then particles against the window since the last
 * elapsed time, remembers what fired, and drops the score once its presentation duration has
 * passed. A separate small queue holds particle cues that callers defer, keyed by score instance,
 * and is emptied whenever a run starts, ends or is cancelled.
 */
package com.pelvania.mobile.home.hero

/**
 * Replays a behavior score against active time, emitting blink and particle cues into a
 * single reused cue buffer.
 */
internal class HeroScorePlayer {
    /**
     * This is null when idle; advance clears it once the elapsed time reaches
     * presentationDurationNanos.
     */
    var activeScore: HeroActiveScore? = null
        private set
    private val cueBuffer = HeroCueBuffer()
    /**
     * A value of -1 means advance has not yet run for this score, which makes crossed use its
     * first-call rule.
     */
    private var lastElapsedNanos = -1L
    /**
     * At most 8 particle cue ids and 4 blink times are remembered per run. Once an array is full,
     * further marks are dropped, and only the crossed window keeps those cues from firing again.
     */
    private val processedParticleCueIds = LongArray(8)
    private val processedBlinkCueTimes = LongArray(4)
    /**
     * Three parallel arrays hold up to four deferred particle cues; slot i of each array describes
     * the same entry, and only indices below pendingParticleCount are in use.
     */
    private val pendingParticleCues = arrayOfNulls<HeroParticleCue>(4)
    private val pendingParticleInstances = LongArray(4)
    private val pendingParticleBirths = LongArray(4)
    private var pendingParticleCount = 0
    private var processedParticleCount = 0
    private var processedBlinkCount = 0
    /**
     * Once this is set, particle cues stop firing until start or cancel is called; blinks still
     * fire.
     */
    private var futureFxCuesSuppressed = false

    fun start(
        score: BehaviorScore,
        instanceId: Long,
        activeNanos: Long,
        randomSign: Int,
        presentationDurationNanos: Long = score.durationNanos,
        expressionVariantIndex: Int = -1
    ) {
        activeScore = HeroActiveScore(
            score = score,
            instanceId = instanceId,
            startedAtActiveNanos = activeNanos,
            randomSign = randomSign,
            presentationDurationNanos = presentationDurationNanos.coerceAtLeast(
                score.durationNanos
            ),
            expressionVariantIndex = expressionVariantIndex
        )
        lastElapsedNanos = -1L
        processedParticleCount = 0
        processedBlinkCount = 0
        futureFxCuesSuppressed = false
        resetPendingParticleCues()
    }

    fun cancel() {
        activeScore = null
        lastElapsedNanos = -1L
        processedParticleCount = 0
        processedBlinkCount = 0
        futureFxCuesSuppressed = false
        resetPendingParticleCues()
    }

    fun suppressFutureFxCues() {
        futureFxCuesSuppressed = true
    }

    fun deferParticleCue(score: HeroActiveScore, cue: HeroParticleCue) {
        // The nominal birth is where the cue falls on the active timeline: a score started at
        // 1,000 with a cue at 250 gives 1,250.
        val nominalBirth = score.startedAtActiveNanos + cue.atNanos
        // A cue that is already queued for the same score instance is ignored, and a full queue
        // silently drops new cues.
        for (index in 0 until pendingParticleCount) {
            if (
                pendingParticleInstances[index] == score.instanceId &&
                pendingParticleCues[index]?.cueId == cue.cueId
            ) return
        }
        if (pendingParticleCount >= pendingParticleCues.size) return
        pendingParticleCues[pendingParticleCount] = cue
        pendingParticleInstances[pendingParticleCount] = score.instanceId
        pendingParticleBirths[pendingParticleCount] = nominalBirth
        pendingParticleCount += 1
    }

    val pendingParticleCueCount: Int
        get() = pendingParticleCount

    /**
     * The index must be below pendingParticleCueCount; freed slots hold null and would throw here.
     */
    fun pendingParticleCueAt(index: Int): HeroParticleCue = pendingParticleCues[index]!!

    fun pendingParticleInstanceIdAt(index: Int): Long = pendingParticleInstances[index]

    fun pendingParticleNominalBirthAt(index: Int): Long = pendingParticleBirths[index]

    /**
     * Shifts later entries down one slot and clears the freed tail slot, so order is kept and the
     * entry after the removed one takes its index; indices out of range are ignored.
     */
    fun removePendingParticleCueAt(index: Int) {
        if (index !in 0 until pendingParticleCount) return
        for (cursor in index until pendingParticleCount - 1) {
            val next = cursor + 1
            pendingParticleCues[cursor] = pendingParticleCues[next]
            pendingParticleInstances[cursor] = pendingParticleInstances[next]
            pendingParticleBirths[cursor] = pendingParticleBirths[next]
        }
        pendingParticleCues[pendingParticleCount - 1] = null
        pendingParticleInstances[pendingParticleCount - 1] = 0L
        pendingParticleBirths[pendingParticleCount - 1] = 0L
        pendingParticleCount -= 1
    }

    fun clearPendingParticleCues() {
        resetPendingParticleCues()
    }

    fun isProtected(activeNanos: Long): Boolean {
        val score = activeScore ?: return false
        // The score is protected while elapsed time is strictly below its protectedNanos; with no
        // score, nothing is protected.
        return score.elapsedAt(activeNanos) < score.score.protectedNanos
    }

    fun isGestureEgg(): Boolean {
        return activeScore?.score?.gestureEgg == true
    }

    fun isRareClickResponse(): Boolean {
        return activeScore?.score?.rareClickResponse == true
    }

    fun isComplete(activeNanos: Long): Boolean {
        // Having no active score counts as complete, so an idle player always reports done.
        val score = activeScore ?: return true
        return score.elapsedAt(activeNanos) >= score.presentationDurationNanos
    }

    fun advance(activeNanos: Long): HeroCueBuffer {
        // The buffer is shared and cleared on every call, so a returned buffer is only valid until
        // the next advance.
        cueBuffer.clear()
        val score = activeScore ?: return cueBuffer
        val elapsed = score.elapsedAt(activeNanos)
        val previous = lastElapsedNanos
        val snapshot = score.score
        for (index in 0 until snapshot.blinkCues.size) {
            val blink = snapshot.blinkCues[index]
            // Blinks are deduplicated by time, so two blink cues at the same offset are emitted
            // once.
            if (!hasProcessedBlink(blink.atNanos) && crossed(previous, elapsed, blink.atNanos)) {
                markBlink(blink.atNanos)
                cueBuffer.add(blink)
            }
        }
        // While suppression is on, lastElapsedNanos still moves forward, so particle cues passed
        // during suppression are skipped for good rather than delayed.
        if (futureFxCuesSuppressed) {
            lastElapsedNanos = elapsed
            if (elapsed >= score.presentationDurationNanos) {
                activeScore = null
                resetPendingParticleCues()
            }
            return cueBuffer
        }
        for (index in 0 until snapshot.particleCues.size) {
            val particle = snapshot.particleCues[index]
            if (
                !hasProcessedParticle(particle.cueId) &&
                crossed(previous, elapsed, particle.atNanos)
            ) {
                markParticle(particle.cueId)
                // Each particle carries its nominal birth on the active timeline, which is the
                // start time plus the cue offset.
                cueBuffer.add(particle, score.startedAtActiveNanos + particle.atNanos)
            }
        }
        lastElapsedNanos = elapsed
        // Cues reached in the final call are still returned; the score and the pending queue are
        // dropped afterwards.
        if (elapsed >= score.presentationDurationNanos) {
            activeScore = null
            resetPendingParticleCues()
        }
        return cueBuffer
    }

    private fun hasProcessedParticle(cueId: Long): Boolean {
        for (index in 0 until processedParticleCount) {
            if (processedParticleCueIds[index] == cueId) return true
        }
        return false
    }

    private fun markParticle(cueId: Long) {
        if (processedParticleCount >= processedParticleCueIds.size) return
        processedParticleCueIds[processedParticleCount] = cueId
        processedParticleCount += 1
    }

    private fun hasProcessedBlink(atNanos: Long): Boolean {
        for (index in 0 until processedBlinkCount) {
            if (processedBlinkCueTimes[index] == atNanos) return true
        }
        return false
    }

    private fun markBlink(atNanos: Long) {
        if (processedBlinkCount >= processedBlinkCueTimes.size) return
        processedBlinkCueTimes[processedBlinkCount] = atNanos
        processedBlinkCount += 1
    }

    private fun resetPendingParticleCues() {
        for (index in pendingParticleCues.indices) {
            pendingParticleCues[index] = null
            pendingParticleInstances[index] = 0L
            pendingParticleBirths[index] = 0L
        }
        pendingParticleCount = 0
    }

    // Before the first advance, cues at or before the current elapsed time fire.
    private fun crossed(from: Long, to: Long, boundary: Long): Boolean {
        // After the first call, the window is (from, to]: with from 30 and to 50, a cue at 30 does
        // not fire again and a cue at 50 does. On a first call with to 30, cues at 0 and 20 fire
        // and a cue at 40 waits.
        return if (from < 0L) boundary == 0L || boundary <= to else boundary > from && boundary <= to
    }
}
