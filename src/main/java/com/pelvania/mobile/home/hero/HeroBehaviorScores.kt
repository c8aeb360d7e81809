/*
 * Builds one keyframe score for each of eight behaviors and indexes them by id in a map that is
 * filled once, when the object is first used. Each private factory gives a BehaviorScore a total
 * length, a protected span, and face and body keyframes, with optional gaze, blink, particle and
 * atmosphere cues. Times are written in milliseconds and converted to nanoseconds by ms. The last
 * three factories take their particle cues, atmosphere and fx spec from
 * HeroExpressionFxSpecs.forEgg and set gestureEgg. Callers read scores through all or
 * requireScore.
 */
package com.pelvania.mobile.home.hero

/** Centralized keyframe definitions for the eight runtime behaviors. */
internal object HeroBehaviorScores {
    /**
     * associateBy keeps the last score when two share an id, so each factory must use a distinct
     * BehaviorId; as written, the map has eight entries. In every score, the last face and body
     * keyframes sit exactly at durationNanos, and protectedNanos is shorter than durationNanos.
     */
    val all: Map<BehaviorId, BehaviorScore> = listOf(
        warmAcknowledge(), softSmile(), curiousTilt(), sparkleDelight(),
        shyGlow(), playfulAngry(), dizzy(), invertedFluster()
    ).associateBy { it.id }

    /**
     * getValue throws NoSuchElementException when the id has no entry, so callers get a failure
     * instead of a null score.
     */
    fun requireScore(id: BehaviorId): BehaviorScore = all.getValue(id)

    /**
     * The face eases out to a held expression from 140 ms to 400 ms and returns to defaults at 720
     * ms. The body holds neutral until 60 ms, peaks at yDp 1.6 at 200 ms and is neutral again by
     * 620 ms. For example, ms(720) gives 720_000_000 ns, which matches durationNanos.
     */
    private fun warmAcknowledge(): BehaviorScore = BehaviorScore(
        id = BehaviorId.WarmAcknowledge, durationNanos = ms(720), protectedNanos = ms(180),
        faceKeyframes = listOf(
            HeroFaceKeyframe(ms(0)),
            HeroFaceKeyframe(ms(140), mouthWidthScale = 1.04f, smileSag = 0.08f),
            HeroFaceKeyframe(ms(400), mouthWidthScale = 1.04f, smileSag = 0.08f),
            HeroFaceKeyframe(ms(720))
        ),
        bodyKeyframes = listOf(
            HeroBodyKeyframe(ms(0), HeroPose.Neutral),
            HeroBodyKeyframe(ms(60), HeroPose.Neutral),
            HeroBodyKeyframe(ms(200), HeroPose(yDp = 1.6f)),
            HeroBodyKeyframe(ms(620), HeroPose.Neutral),
            HeroBodyKeyframe(ms(720), HeroPose.Neutral)
        ),
        blinkCues = listOf(HeroBlinkCue(ms(40))),
        atmosphereCue = HeroAtmosphereCue(ms(100), ms(220), ms(300), ms(560), 0.035f)
    )

    /**
     * The face holds from 180 ms to 540 ms, so its plateau lasts 360 ms. The two glint cues share
     * an emission time and lifetimes. They differ only in cheek side and the sixth argument, which
     * gives a mirrored pair.
     */
    private fun softSmile(): BehaviorScore = BehaviorScore(
        id = BehaviorId.SoftSmile, durationNanos = ms(900), protectedNanos = ms(220),
        faceKeyframes = listOf(
            HeroFaceKeyframe(ms(0)),
            HeroFaceKeyframe(ms(180), baseAperture = 0.86f, mouthWidthScale = 1.10f, smileSag = 0.13f),
            HeroFaceKeyframe(ms(540), baseAperture = 0.86f, mouthWidthScale = 1.10f, smileSag = 0.13f),
            HeroFaceKeyframe(ms(900))
        ),
        bodyKeyframes = listOf(
            HeroBodyKeyframe(ms(0), HeroPose.Neutral),
            HeroBodyKeyframe(ms(60), HeroPose.Neutral),
            HeroBodyKeyframe(ms(240), HeroPose(yDp = -1.1f, scaleY = 1.004f)),
            HeroBodyKeyframe(ms(800), HeroPose.Neutral),
            HeroBodyKeyframe(ms(900), HeroPose.Neutral)
        ),
        particleCues = listOf(
            HeroParticleCue(201L, ms(200), HeroParticleKind.Glint, HeroAnchor.CheekOutsideLeft, HeroParticleCoordinateMode.WorldAfterEmission, 1, 1, ms(500), ms(500)),
            HeroParticleCue(202L, ms(200), HeroParticleKind.Glint, HeroAnchor.CheekOutsideRight, HeroParticleCoordinateMode.WorldAfterEmission, 1, 0, ms(500), ms(500))
        ),
        atmosphereCue = HeroAtmosphereCue(ms(100), ms(240), ms(360), ms(740), 0.045f)
    )

    /**
     * No blink or atmosphere cue is passed here, so those fields keep BehaviorScore's defaults.
     * The single star cue fires at 230 ms, the same moment the body reaches its 1.05 degree tilt.
     */
    private fun curiousTilt(): BehaviorScore = BehaviorScore(
        id = BehaviorId.CuriousTilt, durationNanos = ms(780), protectedNanos = ms(200),
        faceKeyframes = listOf(
            HeroFaceKeyframe(ms(0)),
            HeroFaceKeyframe(ms(160), baseAperture = 0.96f, mouthWidthScale = 1.02f, smileSag = 0.04f),
            HeroFaceKeyframe(ms(420), baseAperture = 0.96f, mouthWidthScale = 1.02f, smileSag = 0.04f),
            HeroFaceKeyframe(ms(780))
        ),
        bodyKeyframes = listOf(
            HeroBodyKeyframe(ms(0), HeroPose.Neutral),
            HeroBodyKeyframe(ms(70), HeroPose.Neutral),
            HeroBodyKeyframe(ms(230), HeroPose(rotationDegrees = 1.05f)),
            HeroBodyKeyframe(ms(700), HeroPose.Neutral),
            HeroBodyKeyframe(ms(780), HeroPose.Neutral)
        ),
        particleCues = listOf(
            HeroParticleCue(301L, ms(230), HeroParticleKind.TinyStar, HeroAnchor.CrownRight, HeroParticleCoordinateMode.WorldAfterEmission, 1, 1, ms(450), ms(450))
        )
    )

    /**
     * All three particle cues emit at 320 ms, which is the body's peak. The two crown motes are
     * split between Back and Front depth, and the centre star uses the default depth. This score
     * and shyGlow are the two that set rareClickResponse.
     */
    private fun sparkleDelight(): BehaviorScore {
        return BehaviorScore(
            id = BehaviorId.SparkleDelight, durationNanos = ms(1250), protectedNanos = ms(300),
            faceKeyframes = listOf(
                HeroFaceKeyframe(ms(0)),
                HeroFaceKeyframe(ms(220), eyeHeightGain = 1.05f, mouthWidthScale = 1.12f, smileSag = 0.15f),
                HeroFaceKeyframe(ms(650), eyeHeightGain = 1.05f, mouthWidthScale = 1.12f, smileSag = 0.15f),
                HeroFaceKeyframe(ms(1250))
            ),
            bodyKeyframes = listOf(
                HeroBodyKeyframe(ms(0), HeroPose.Neutral),
                HeroBodyKeyframe(ms(70), HeroPose.Neutral),
                HeroBodyKeyframe(ms(320), HeroPose(yDp = -1.9f, scaleY = 1.007f)),
                HeroBodyKeyframe(ms(1080), HeroPose.Neutral),
                HeroBodyKeyframe(ms(1250), HeroPose.Neutral)
            ),
            blinkCues = listOf(HeroBlinkCue(ms(40))),
            particleCues = listOf(
                HeroParticleCue(401L, ms(320), HeroParticleKind.Mote, HeroAnchor.CrownLeft, HeroParticleCoordinateMode.WorldAfterEmission, 4, 3, ms(550), ms(750), depth = HeroParticleDepth.Back),
                HeroParticleCue(402L, ms(320), HeroParticleKind.Mote, HeroAnchor.CrownRight, HeroParticleCoordinateMode.WorldAfterEmission, 4, 3, ms(550), ms(750), depth = HeroParticleDepth.Front),
                HeroParticleCue(403L, ms(320), HeroParticleKind.TinyStar, HeroAnchor.Crown, HeroParticleCoordinateMode.WorldAfterEmission, 4, 0, ms(550), ms(750))
            ),
            atmosphereCue = HeroAtmosphereCue(ms(120), ms(340), ms(520), ms(950), 0.09f),
            rareClickResponse = true
        )
    }

    /**
     * Only this score supplies gaze keyframes, with the offset raised to 0.10 at 160 ms and
     * cleared by 600 ms. It is also the only atmosphere cue given the sixth argument. The body
     * tilt mirrors curiousTilt with the opposite sign (-1.05 degrees).
     */
    private fun shyGlow(): BehaviorScore = BehaviorScore(
        id = BehaviorId.ShyGlow, durationNanos = ms(1100), protectedNanos = ms(280),
        faceKeyframes = listOf(
            HeroFaceKeyframe(ms(0)),
            HeroFaceKeyframe(ms(220), baseAperture = 0.82f, mouthWidthScale = 1.03f, smileSag = 0.08f),
            HeroFaceKeyframe(ms(540), baseAperture = 0.82f, mouthWidthScale = 1.03f, smileSag = 0.08f),
            HeroFaceKeyframe(ms(1100))
        ),
        gazeKeyframes = listOf(
            HeroGazeKeyframe(ms(0)),
            HeroGazeKeyframe(ms(160), 0.10f),
            HeroGazeKeyframe(ms(600)),
            HeroGazeKeyframe(ms(1100))
        ),
        bodyKeyframes = listOf(
            HeroBodyKeyframe(ms(0), HeroPose.Neutral),
            HeroBodyKeyframe(ms(80), HeroPose.Neutral),
            HeroBodyKeyframe(ms(280), HeroPose(rotationDegrees = -1.05f)),
            HeroBodyKeyframe(ms(950), HeroPose.Neutral),
            HeroBodyKeyframe(ms(1100), HeroPose.Neutral)
        ),
        particleCues = listOf(
            HeroParticleCue(501L, ms(280), HeroParticleKind.Glint, HeroAnchor.CrownLeft, HeroParticleCoordinateMode.WorldAfterEmission, 3, 1, ms(500), ms(600), depth = HeroParticleDepth.Back)
        ),
        atmosphereCue = HeroAtmosphereCue(ms(120), ms(280), ms(430), ms(850), 0.055f, 0x33C79A9A),
        rareClickResponse = true
    )

    /**
     * The spec is fetched once, so particleCues, atmosphereCue and fxSpec all come from the same
     * object. If the spec lists no atmospheres, firstOrNull leaves atmosphereCue null. The face
     * holds its angry pose from 340 ms to 1200 ms, and the single blink follows at 1280 ms. The
     * body overshoots at 280 ms, rebounds at 460 ms and settles at 780 ms.
     */
    private fun playfulAngry(): BehaviorScore {
        val spec = HeroExpressionFxSpecs.forEgg(BehaviorId.PlayfulAngry)
        return BehaviorScore(
            id = BehaviorId.PlayfulAngry, durationNanos = ms(2200), protectedNanos = ms(900),
            faceKeyframes = listOf(
                HeroFaceKeyframe(ms(0)),
                HeroFaceKeyframe(ms(340), baseAperture = 0.68f, eyeTiltDegrees = 10f, mouthWidthScale = 0.92f, smileSag = -0.07f),
                HeroFaceKeyframe(ms(1200), baseAperture = 0.68f, eyeTiltDegrees = 10f, mouthWidthScale = 0.92f, smileSag = -0.07f),
                HeroFaceKeyframe(ms(2200))
            ),
            bodyKeyframes = listOf(
                HeroBodyKeyframe(ms(0), HeroPose.Neutral),
                HeroBodyKeyframe(ms(80), HeroPose.Neutral),
                HeroBodyKeyframe(ms(280), HeroPose(xDp = 4f, yDp = 2.5f, rotationDegrees = 4.4f, scaleX = 1.018f, scaleY = 0.982f)),
                HeroBodyKeyframe(ms(460), HeroPose(xDp = -1.8f, yDp = 1.0f, rotationDegrees = -2.0f, scaleX = 1.008f, scaleY = 0.992f)),
                HeroBodyKeyframe(ms(780), HeroPose.Neutral),
                HeroBodyKeyframe(ms(2200), HeroPose.Neutral)
            ),
            blinkCues = listOf(HeroBlinkCue(ms(1280))),
            particleCues = spec.particleCues,
            atmosphereCue = spec.atmospheres.firstOrNull()?.cue,
            gestureEgg = true,
            fxSpec = spec
        )
    }

    /**
     * The two blink cues switch the eyes to DizzyLoop at 0 ms and back to Normal at 1580 ms. The
     * swing alternates sign with shrinking amplitude (rotation 5.5, -4.3, 2.3, -0.9 degrees; x
     * 5.0, -4.0, 2.0, -0.8 dp) and reaches neutral at 1800 ms. This is the only body track here
     * with no neutral hold at the start.
     */
    private fun dizzy(): BehaviorScore {
        val spec = HeroExpressionFxSpecs.forEgg(BehaviorId.Dizzy)
        return BehaviorScore(
            id = BehaviorId.Dizzy, durationNanos = ms(2400), protectedNanos = ms(750),
            faceKeyframes = listOf(
                HeroFaceKeyframe(ms(0)),
                HeroFaceKeyframe(ms(300), mouthWidthScale = 1.00f, smileSag = 0.03f),
                HeroFaceKeyframe(ms(1600), mouthWidthScale = 1.00f, smileSag = 0.03f),
                HeroFaceKeyframe(ms(2400))
            ),
            bodyKeyframes = listOf(
                HeroBodyKeyframe(ms(0), HeroPose.Neutral),
                HeroBodyKeyframe(ms(280), HeroPose(xDp = 5.0f, rotationDegrees = 5.5f)),
                HeroBodyKeyframe(ms(620), HeroPose(xDp = -4.0f, rotationDegrees = -4.3f)),
                HeroBodyKeyframe(ms(980), HeroPose(xDp = 2.0f, rotationDegrees = 2.3f)),
                HeroBodyKeyframe(ms(1350), HeroPose(xDp = -0.8f, rotationDegrees = -0.9f)),
                HeroBodyKeyframe(ms(1800), HeroPose.Neutral),
                HeroBodyKeyframe(ms(2400), HeroPose.Neutral)
            ),
            blinkCues = listOf(HeroBlinkCue(ms(0), HeroEyeMode.DizzyLoop), HeroBlinkCue(ms(1580), HeroEyeMode.Normal)),
            particleCues = spec.particleCues,
            atmosphereCue = spec.atmospheres.firstOrNull()?.cue,
            gestureEgg = true,
            fxSpec = spec
        )
    }

    /**
     * This is the only face track with five keyframes. SmallO mouth mode and 1.07 eye height hold
     * from 160 ms to 520 ms, shift to a slight smile at 1450 ms and end at defaults at 2100 ms.
     * The body holds the same squashed pose from 260 ms to 520 ms, rebounds at 900 ms and is
     * neutral by 1450 ms.
     */
    private fun invertedFluster(): BehaviorScore {
        val spec = HeroExpressionFxSpecs.forEgg(BehaviorId.InvertedFluster)
        return BehaviorScore(
            id = BehaviorId.InvertedFluster, durationNanos = ms(2100), protectedNanos = ms(650),
            faceKeyframes = listOf(
                HeroFaceKeyframe(ms(0)),
                HeroFaceKeyframe(ms(160), eyeHeightGain = 1.07f, mouthMode = HeroMouthMode.SmallO),
                HeroFaceKeyframe(ms(520), eyeHeightGain = 1.07f, mouthMode = HeroMouthMode.SmallO),
                HeroFaceKeyframe(ms(1450), mouthWidthScale = 1.02f, smileSag = 0.04f),
                HeroFaceKeyframe(ms(2100))
            ),
            bodyKeyframes = listOf(
                HeroBodyKeyframe(ms(0), HeroPose.Neutral),
                HeroBodyKeyframe(ms(70), HeroPose.Neutral),
                HeroBodyKeyframe(ms(260), HeroPose(xDp = 1.5f, yDp = 5.5f, rotationDegrees = 5.0f, scaleX = 1.020f, scaleY = 0.975f)),
                HeroBodyKeyframe(ms(520), HeroPose(xDp = 1.5f, yDp = 5.5f, rotationDegrees = 5.0f, scaleX = 1.020f, scaleY = 0.975f)),
                HeroBodyKeyframe(ms(900), HeroPose(xDp = -0.6f, yDp = -0.8f, rotationDegrees = -1.2f, scaleX = 0.996f, scaleY = 1.008f)),
                HeroBodyKeyframe(ms(1450), HeroPose.Neutral),
                HeroBodyKeyframe(ms(2100), HeroPose.Neutral)
            ),
            blinkCues = listOf(HeroBlinkCue(ms(1500))),
            particleCues = spec.particleCues,
            atmosphereCue = spec.atmospheres.firstOrNull()?.cue,
            gestureEgg = true,
            fxSpec = spec
        )
    }

    /** Converts milliseconds to nanoseconds. */
    private fun ms(value: Long): Long = value * 1_000_000L
}
