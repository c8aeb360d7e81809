/*
 * Builds, once when the object first loads, a table holding seven timed variants for every
 * behavior score in HeroBehaviorScores.all except those flagged gestureEgg. Each variant copies
 * the base score and overrides five fields. It gets a fixed 1.28 s duration and a body keyframe
 * track chosen by bodyKeyframesFor. It also gets the particle cues, first atmosphere cue and spec
 * that HeroExpressionFxSpecs.forVariant returns for the same index. forVariant only reads this
 * table, so nothing is computed per call.
 */
package com.pelvania.mobile.home.hero

object HeroRichClickScores {
    /**
     * 1.28 s in nanoseconds; it equals the last keyframe time in bodyKeyframesFor (1_280 ms) and
     * HeroRichExpressionTrack.DurationNanos, so the three must change together.
     */
    private const val DurationNanos = 1_280_000_000L

    /**
     * Keys exclude gesture-egg behaviors, and every list has exactly seven entries indexed 0 to 6.
     */
    private val scores: Map<BehaviorId, List<BehaviorScore>> =
        HeroBehaviorScores.all
            .filterNot { it.value.gestureEgg }
            .mapValues { (_, score) ->
                List(7) { variant ->
                    val spec = HeroExpressionFxSpecs.forVariant(variant)
                    score.copy(
                        durationNanos = DurationNanos,
                        bodyKeyframes = bodyKeyframesFor(variant),
                        particleCues = spec.particleCues,
                        atmosphereCue = spec.atmospheres.firstOrNull()?.cue,
                        fxSpec = spec,
                    )
                }
            }

    /**
     * getValue throws NoSuchElementException for a gesture-egg or unknown id, and an index outside
     * 0..6 throws IndexOutOfBoundsException.
     */
    fun forVariant(id: BehaviorId, variant: Int): BehaviorScore =
        scores.getValue(id)[variant]

    /** Lead-in, peak and settle poses of the body track for one rich variant. */
    private fun bodyKeyframesFor(variant: Int): List<HeroBodyKeyframe> {
        // Declared without values so the when below must assign all three in every branch; the
        // compiler rejects a branch that misses one.
        val first: HeroPose
        val peak: HeroPose
        val settle: HeroPose
        // Any index other than 0 to 5, including negatives, takes the else poses; from the table
        // builder that is only variant 6.
        when (variant) {
            0 -> {
                first = HeroPose(yDp = 1.5f, scaleX = 1.020f, scaleY = 0.976f)
                peak = HeroPose(yDp = -6f, scaleX = 0.984f, scaleY = 1.035f)
                settle = HeroPose(yDp = 1f, scaleX = 1.008f, scaleY = 0.992f)
            }
            1 -> {
                first = HeroPose(xDp = -0.8f, yDp = 0.7f, rotationDegrees = -0.8f, scaleX = 1.008f, scaleY = 0.992f)
                peak = HeroPose(xDp = 3f, yDp = -1f, rotationDegrees = 4f, scaleY = 1.005f)
                settle = HeroPose(xDp = -0.8f, yDp = 0.5f, rotationDegrees = -0.9f)
            }
            2 -> {
                first = HeroPose(yDp = 1.8f, scaleX = 1.022f, scaleY = 0.974f)
                peak = HeroPose(yDp = -8f, rotationDegrees = -0.5f, scaleX = 0.977f, scaleY = 1.045f)
                settle = HeroPose(yDp = 1.2f, rotationDegrees = 0.2f, scaleX = 1.010f, scaleY = 0.990f)
            }
            3 -> {
                first = HeroPose(yDp = 0.6f, rotationDegrees = -0.4f, scaleX = 1.006f, scaleY = 0.994f)
                peak = HeroPose(xDp = 1.5f, yDp = -4f, rotationDegrees = 2.4f, scaleX = 0.990f, scaleY = 1.025f)
                settle = HeroPose(xDp = -0.8f, yDp = -1f, rotationDegrees = -1.1f, scaleX = 1.003f, scaleY = 0.998f)
            }
            4 -> {
                first = HeroPose(yDp = 0.6f, scaleX = 1.004f, scaleY = 0.996f)
                peak = HeroPose(xDp = -1.4f, yDp = 2.2f, rotationDegrees = -3.3f, scaleX = 1.012f, scaleY = 0.976f)
                settle = HeroPose(xDp = 0.5f, yDp = 0.8f, rotationDegrees = 0.7f, scaleX = 1.003f, scaleY = 0.996f)
            }
            5 -> {
                first = HeroPose(yDp = -0.4f, scaleX = 0.995f, scaleY = 1.008f)
                peak = HeroPose(yDp = 3.4f, scaleX = 1.022f, scaleY = 0.972f)
                settle = HeroPose(yDp = 1.3f, scaleX = 1.009f, scaleY = 0.990f)
            }
            else -> {
                first = HeroPose(yDp = 1.6f, scaleX = 1.020f, scaleY = 0.974f)
                peak = HeroPose(yDp = -8.5f, rotationDegrees = 0.8f, scaleX = 0.964f, scaleY = 1.055f)
                settle = HeroPose(yDp = 1.4f, scaleX = 1.012f, scaleY = 0.988f)
            }
        }

        // Timeline in ms: neutral held 0–70, first pose at 170, peak at 380 and held to 560,
        // settle at 780, neutral again at 1180 and held to the 1280 end.
        return listOf(
            HeroBodyKeyframe(0L.ms(), HeroPose.Neutral),
            HeroBodyKeyframe(70L.ms(), HeroPose.Neutral),
            HeroBodyKeyframe(170L.ms(), first),
            HeroBodyKeyframe(380L.ms(), peak),
            HeroBodyKeyframe(560L.ms(), peak),
            HeroBodyKeyframe(780L.ms(), settle),
            HeroBodyKeyframe(1_180L.ms(), HeroPose.Neutral),
            HeroBodyKeyframe(1_280L.ms(), HeroPose.Neutral),
        )
    }

    /**
     * Converts milliseconds to nanoseconds, e.g. 170 becomes 170_000_000.
     */
    private fun Long.ms(): Long = this * 1_000_000L
}
