package com.pelvania.mobile.home.hero

class HeroBehaviorDirector(private val random: HeroRandom) {
    /**
     * Total positive motion time in nanoseconds; rareEligible needs at least 25 s of it before
     * rare reactions can be picked.
     */
    private var accumulatedActiveMotionNanos = 0L
    private var startedOrdinaryCount = 0
    /**
     * Long.MIN_VALUE in these timestamps means "never happened", and every check tests for it
     * before subtracting, so the difference cannot overflow.
     */
    private var lastRareStartedElapsedNanos = Long.MIN_VALUE
    private var lastEggStartedElapsedNanos = Long.MIN_VALUE
    private var lastPhysicalTapElapsedNanos = Long.MIN_VALUE
    /**
     * Indexed by BehaviorId ordinal and written only by recordEggCooldown, separate from the
     * shared egg timestamp set by recordBehaviorStarted.
     */
    private val eggStarts = LongArray(BehaviorId.entries.size) { Long.MIN_VALUE }
    private var lastAnyStartedId: BehaviorId? = null

    fun recordActiveDelta(deltaNanos: Long) {
        // Zero or negative deltas are dropped, so the total never decreases.
        if (deltaNanos > 0L) accumulatedActiveMotionNanos += deltaNanos
    }
    fun recordPhysicalTap(elapsedNowNanos: Long) { lastPhysicalTapElapsedNanos = elapsedNowNanos }

    /**
     * True if there has been no tap yet or at least 0.8 s has passed since the last one.
     */
    fun physicalQuietEligible(elapsedNowNanos: Long): Boolean =
        (lastPhysicalTapElapsedNanos == Long.MIN_VALUE ||
            elapsedNowNanos - lastPhysicalTapElapsedNanos >= 800_000_000L)

    /**
     * When priorPhysicalQuietEligible is non-null it replaces the live quiet check, so a caller
     * can pass a quiet state read before recordPhysicalTap stored the current tap.
     */
    fun chooseClickBehavior(
        elapsedNowNanos: Long,
        isBurstTap: Boolean,
        annoyanceActive: Boolean,
        priorPhysicalQuietEligible: Boolean? = null,
    ): BehaviorId {
        val rareEligible = rareEligible(
            elapsedNowNanos,
            isBurstTap,
            annoyanceActive,
            priorPhysicalQuietEligible,
        )
        val ids = arrayOf(
            BehaviorId.WarmAcknowledge, BehaviorId.SoftSmile,
            BehaviorId.CuriousTilt, BehaviorId.SparkleDelight, BehaviorId.ShyGlow,
        )
        // Base weights total 10,000; when rare reactions are not allowed, SparkleDelight and
        // ShyGlow get 0 and the total is 9,400. Example: if WarmAcknowledge was the last start,
        // its 5,000 drops to 1,750.
        val weights = intArrayOf(5_000, 2_600, 1_800, if (rareEligible) 400 else 0, if (rareEligible) 200 else 0)
        lastAnyStartedId?.let { id ->
            val index = ids.indexOf(id)
            if (index >= 0 && weights[index] > 0) weights[index] = weights[index] * 35 / 100 // repeat suppression: the last started behaviour keeps 35% of its weight
        }
        // A negative pick is clamped to index 0, which is WarmAcknowledge.
        return ids[random.chooseWeighted(HeroRandomStream.ReactionChoice, weights).coerceAtLeast(0)]
    }

    fun recordBehaviorStarted(id: BehaviorId, elapsedNowNanos: Long) {
        val score = HeroBehaviorScores.requireScore(id)
        if (score.isOrdinaryClick) startedOrdinaryCount++
        if (score.rareClickResponse) lastRareStartedElapsedNanos = elapsedNowNanos
        if (score.gestureEgg) lastEggStartedElapsedNanos = elapsedNowNanos
        // Any started id is stored, but repeat suppression only acts when it is one of the five
        // click ids.
        lastAnyStartedId = id
    }

    /**
     * Example: Dizzy needs 8 s since any egg and 10 s since its own last recordEggCooldown. Ids
     * not listed here have only the 8 s shared gap.
     */
    fun canStartEgg(id: BehaviorId, elapsedNowNanos: Long): Boolean {
        val perBehavior = when (id) {
            BehaviorId.PlayfulAngry, BehaviorId.InvertedFluster -> 12_000_000_000L
            BehaviorId.Dizzy -> 10_000_000_000L
            else -> 0L
        }
        val specific = lastStartedFor(id)
        return sharedEggCooldownReady(elapsedNowNanos) &&
            (specific == Long.MIN_VALUE || elapsedNowNanos - specific >= perBehavior)
    }

    fun sharedEggCooldownReady(elapsedNowNanos: Long): Boolean =
        lastEggStartedElapsedNanos == Long.MIN_VALUE ||
            elapsedNowNanos - lastEggStartedElapsedNanos >= 8_000_000_000L

    private fun rareEligible(
        elapsedNowNanos: Long,
        isBurstTap: Boolean,
        annoyanceActive: Boolean,
        priorPhysicalQuietEligible: Boolean?,
    ): Boolean =
        startedOrdinaryCount >= 4 && accumulatedActiveMotionNanos >= 25_000_000_000L &&
            (lastRareStartedElapsedNanos == Long.MIN_VALUE || elapsedNowNanos - lastRareStartedElapsedNanos >= 45_000_000_000L) &&
            (lastEggStartedElapsedNanos == Long.MIN_VALUE || elapsedNowNanos - lastEggStartedElapsedNanos >= 12_000_000_000L) &&
            !isBurstTap && (priorPhysicalQuietEligible ?: physicalQuietEligible(elapsedNowNanos)) && !annoyanceActive

    fun recordEggCooldown(id: BehaviorId, elapsedNowNanos: Long) { eggStarts[id.ordinal] = elapsedNowNanos }
    private fun lastStartedFor(id: BehaviorId): Long = eggStarts[id.ordinal]
}
