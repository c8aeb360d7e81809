/*
 * Plays one of seven rich expressions on a clock the caller supplies as activeNanos, so the same
 * inputs always give the same output. start or startExplicit begins a track, and sample is then
 * called per frame. Each call writes the variant and gain into a MutableHeroFace, reports the 900
 * ms return point once, and clears the track when it expires. cancel may come at any time while
 * active; it freezes the current gain and fades it to zero over 220 ms. All state lives in the
 * private fields, and clear resets them, except for the rotation position.
 */
package com.pelvania.mobile.home.hero

import kotlin.ranges.coerceIn

/**
 * Deterministic playback for the seven rich click expressions.
 *
 * A cancellation freezes the current gain and bounds the return to [CancelNanos].
 */
class HeroRichExpressionTrack {
    /**
     * -1 means no variant; set from the mode's richVariantIndex, not from nextVariant.
     */
    private var variant: Int = -1
    /**
     * Long.MIN_VALUE means idle; active is derived from this alone.
     */
    private var startedAt: Long = Long.MIN_VALUE
    /**
     * Long.MIN_VALUE means not cancelled.
     */
    private var cancelledAt: Long = Long.MIN_VALUE
    /**
     * Guards the once-only true from sample; cancel sets it too, so a cancelled track never
     * reports the return point.
     */
    private var returnRequested: Boolean = false
    private var cancellationGain: Float = 0f
    /**
     * Rotation position for start; clear does not reset it, so the rotation carries on across
     * tracks.
     */
    private var nextVariant: Int = 0
    private var ownerInstanceId: Long = 0L
    /**
     * Kept so currentGain can recompute the gain at the last sampled time.
     */
    private var lastSampleAtNanos: Long = Long.MIN_VALUE

    val active: Boolean get() = startedAt != Long.MIN_VALUE

    /**
     * Clamped because gainAt is evaluated here without sample's expiry check.
     */
    fun gainAtActiveNanos(activeNanos: Long): Float =
        if (active) gainAt(activeNanos).coerceIn(0f, 1f) else 0f

    /** Starts the next mode in rotation; returns null while a track is already active. */
    fun start(activeNanos: Long, ownerInstanceId: Long = 0L): HeroEyeMode? {
        if (active) return null
        // Rotation advances only when a track actually starts, since an active track returns
        // above.
        val mode = Modes[nextVariant]
        nextVariant = (nextVariant + 1) % Modes.size
        begin(mode, activeNanos, ownerInstanceId)
        return mode
    }

    /** Starts the given mode if it maps to a rich variant and no track is active. */
    fun startExplicit(
        expressionMode: HeroEyeMode,
        activeNanos: Long,
        ownerInstanceId: Long = 0L,
    ): Boolean {
        val requestedVariant = expressionMode.richVariantIndex
        // Rejecting here leaves the start rotation untouched.
        if (requestedVariant !in Modes.indices || active) return false
        begin(expressionMode, activeNanos, ownerInstanceId)
        return true
    }

    /**
     * Resets cancellation state so a previous cancel cannot leak into the new track.
     */
    private fun begin(expressionMode: HeroEyeMode, activeNanos: Long, ownerInstanceId: Long) {
        variant = expressionMode.richVariantIndex
        startedAt = activeNanos
        cancelledAt = Long.MIN_VALUE
        cancellationGain = 0f
        returnRequested = false
        this.ownerInstanceId = ownerInstanceId
    }

    /**
     * Returns false when idle or already cancelled, so the frozen gain is taken only once.
     */
    fun cancel(activeNanos: Long): Boolean {
        if (!active || cancelledAt != Long.MIN_VALUE) return false
        cancellationGain = gainAt(activeNanos)
        cancelledAt = activeNanos
        returnRequested = true
        return true
    }

    /** Writes a consistent face snapshot and returns true once when the return point is reached. */
    fun sample(activeNanos: Long, out: MutableHeroFace): Boolean {
        // Recorded before the idle check, but clear resets it when the track expires.
        lastSampleAtNanos = activeNanos
        out.richVariantIndex = variant
        out.richExpressionGain = if (active) gainAt(activeNanos) else 0f
        if (!active) return false

        val shouldReturnEye = !returnRequested && activeNanos - startedAt >= ReturnAtNanos
        if (shouldReturnEye) returnRequested = true
        val cancelledNanos = cancelledAt
        // A cancel at 500 ms expires at 720 ms; otherwise the track expires at 1280 ms.
        val expired = if (cancelledNanos != Long.MIN_VALUE) {
            activeNanos - cancelledNanos >= CancelNanos
        } else {
            activeNanos - startedAt >= DurationNanos
        }
        // Clears state and then overwrites the snapshot, so an expiring frame shows no expression;
        // shouldReturnEye is still returned.
        if (expired) {
            clear()
            out.richVariantIndex = -1
            out.richExpressionGain = 0f
        }
        return shouldReturnEye
    }

    fun clear() {
        variant = -1
        startedAt = Long.MIN_VALUE
        cancelledAt = Long.MIN_VALUE
        returnRequested = false
        cancellationGain = 0f
        ownerInstanceId = 0L
        lastSampleAtNanos = Long.MIN_VALUE
    }

    val variantIndex: Int get() = variant

    val activeInstanceId: Long get() = ownerInstanceId

    /**
     * Unclamped, and 0 until the first sample of the track.
     */
    val currentGain: Float get() =
        if (active) lastSampleAtNanos.takeIf { it != Long.MIN_VALUE }?.let(::gainAt) ?: 0f else 0f

    private fun gainAt(activeNanos: Long): Float {
        val cancelledNanos = cancelledAt
        if (cancelledNanos != Long.MIN_VALUE) {
            // A cancel with frozen gain 0.8, sampled 110 ms later, gives t = 0.5.
            val t = (activeNanos - cancelledAt) / CancelNanos.toFloat()
            return cancellationGain * (1f - HeroMotionMath.sCurve(t))
        }

        val age = activeNanos - startedAt
        return when {
            // At age 160 ms, t = 160/320 = 0.5.
            age < EntryNanos -> HeroMotionMath.sCurve(age / EntryNanos.toFloat())
            age < ReturnAtNanos -> 1f
            else -> {
                // The fade lasts 380 ms, so at age 1090 ms t = 0.5.
                val fadeNanos = DurationNanos - ReturnAtNanos
                val t = (age - ReturnAtNanos) / fadeNanos.toFloat()
                1f - HeroMotionMath.sCurve(t)
            }
        }
    }

    companion object {
        /**
         * Entry lasts 320 ms, full gain holds until 900 ms, and the fade ends at 1280 ms.
         */
        const val EntryNanos = 320_000_000L
        const val ReturnAtNanos = 900_000_000L
        const val DurationNanos = 1_280_000_000L
        private const val CancelNanos = 220_000_000L

        /**
         * The order of this array sets the rotation used by start.
         */
        private val Modes = arrayOf(
            HeroEyeMode.ClassicSmile,
            HeroEyeMode.ClassicWink,
            HeroEyeMode.ClassicStarEyes,
            HeroEyeMode.ClassicHeartEyes,
            HeroEyeMode.ClassicBlush,
            HeroEyeMode.ClassicContent,
            HeroEyeMode.ClassicSurprise,
        )
    }
}
