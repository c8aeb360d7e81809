/*
 * Builds, once when the object is first used, a fixed set of hero expression effect specs and
 * hands out shared instances. Seven ordinary expressions are looked up by position and three
 * gesture eggs by BehaviorId. Each builder puts together particle candidates, particle cues,
 * accent cues and atmosphere glows through the private particle, cue, accent and glow helpers.
 * Those helpers turn millisecond times into nanoseconds and work out cue-level fields from the
 * particles passed in. Every builder runs during object initialisation, so each lookup returns the
 * same prebuilt HeroFxSpec.
 */
package com.pelvania.mobile.home.hero

/**
 * Object properties initialise in the order they are declared. The colour aliases must therefore
 * stay above the spec tables, or the builders would read them while they still hold the Int
 * default of 0.
 */
internal object HeroExpressionFxSpecs {
    /**
     * Local aliases for HeroFxColors values, used as ARGB ints. The accent helper's default colour
     * also reads gold.
     */
    private val gold = HeroFxColors.gold
    private val cream = HeroFxColors.cream
    private val amber = HeroFxColors.amber
    private val rose = HeroFxColors.rose
    private val peach = HeroFxColors.peach
    private val sage = HeroFxColors.sage

    /**
     * Order sets the variant index: 0 smile, 1 wink, 2 stars, 3 hearts, 4 blush, 5 content, 6
     * surprise. The stableIds 100 to 106 follow the same order.
     */
    private val ordinary = arrayOf(
        smile(),
        wink(),
        stars(),
        hearts(),
        blush(),
        content(),
        surprise(),
    )
    /**
     * The gesture egg specs are built eagerly alongside the ordinary ones. Their stableIds, 200 to
     * 202, sit in a separate range.
     */
    private val playfulAngry = angry()
    private val dizzy = dizzy()
    private val invertedFluster = fluster()

    /**
     * There is no bounds check, so an index outside 0..6 throws ArrayIndexOutOfBoundsException.
     * Repeated calls return the same spec instance.
     */
    fun forVariant(index: Int): HeroFxSpec = ordinary[index]
    /**
     * Only the three gesture eggs map to a spec. Any other BehaviorId throws IllegalStateException
     * through error().
     */
    fun forEgg(id: BehaviorId): HeroFxSpec = when (id) {
        BehaviorId.PlayfulAngry -> playfulAngry
        BehaviorId.Dizzy -> dizzy
        BehaviorId.InvertedFluster -> invertedFluster
        else -> error("Not a gesture egg: $id")
    }

    /**
     * Mirrored rounded chips burst from both sides, a back layer of small orbs follows, and a
     * smile arc plays over a broad core glow.
     */
    private fun smile(): HeroFxSpec {
        // Left chips use ids 0 to 2, one per left anchor. Only the lower chip draws in front, and
        // the middle chip is left out in low mode. Colours alternate gold, amber, gold. Rotation
        // (i - 1) * -30 gives 30, 0 and -30 degrees.
        val left = List(3) { i ->
            particle(
                id = i,
                kind = HeroParticleKind.RoundedChip,
                anchor = listOf(
                    HeroAnchor.LeftUpper,
                    HeroAnchor.LeftMiddle,
                    HeroAnchor.LeftLower,
                )[i],
                depth = if (i == 2) HeroParticleDepth.Front else HeroParticleDepth.Back,
                lowEnabled = i != 1,
                primary = true,
                ratio = 0.085f,
                lo = 16f,
                hi = 22f,
                alpha = 0.84f,
                color = if (i % 2 == 0) gold else amber,
                motion = HeroParticleMotion.Ballistic(-0.14f, -0.18f, 0.12f),
                rotation = (i - 1) * -30f,
                spin = -32f,
            )
        }
        // Right chips take ids 3 to 5 so their ids stay distinct from the left chips in the shared
        // cue. Their x velocity and spin are the left values mirrored. The colour test uses i + 3,
        // so the sequence is amber, gold, amber: the opposite order to the left side.
        val right = List(3) { i ->
            particle(
                id = i + 3,
                kind = HeroParticleKind.RoundedChip,
                anchor = listOf(
                    HeroAnchor.RightUpper,
                    HeroAnchor.RightMiddle,
                    HeroAnchor.RightLower,
                )[i],
                depth = if (i == 2) HeroParticleDepth.Front else HeroParticleDepth.Back,
                lowEnabled = i != 1,
                primary = true,
                ratio = 0.085f,
                lo = 16f,
                hi = 22f,
                alpha = 0.84f,
                color = if ((i + 3) % 2 == 0) gold else amber,
                motion = HeroParticleMotion.Ballistic(0.14f, -0.18f, 0.12f),
                rotation = (i - 1) * 30f,
                spin = 32f,
            )
        }
        // Ids 10 to 13. The x velocity is -0.1 for the two left anchors (i < 2) and +0.1 for the
        // two right ones. None are low-enabled, so their cue gets a lowCount of 0.
        val sparkle = List(4) { i ->
            particle(
                id = i + 10,
                kind = HeroParticleKind.WarmOrb,
                anchor = listOf(
                    HeroAnchor.LeftUpper,
                    HeroAnchor.LeftLower,
                    HeroAnchor.RightUpper,
                    HeroAnchor.RightLower,
                )[i],
                depth = HeroParticleDepth.Back,
                lowEnabled = false,
                primary = false,
                ratio = 0.04f,
                lo = 7f,
                hi = 11f,
                alpha = 0.58f,
                color = cream,
                motion = HeroParticleMotion.Ballistic(if (i < 2) -0.1f else 0.1f, -0.12f, 0.08f),
            )
        }
        // Left and right chips share cue 1000, so its kind and anchor come from left[0]
        // (RoundedChip at LeftUpper). It has standardCount 6 and lowCount 4, because each side's
        // middle chip is dropped in low mode.
        return HeroFxSpec(
            stableId = 100,
            expressionMode = HeroEyeMode.ClassicSmile,
            particleCues = listOf(
                cue(1000L, 340L, 760L, *left.toTypedArray(), *right.toTypedArray()),
                cue(1001L, 440L, 640L, *sparkle.toTypedArray()),
            ),
            accents = arrayOf(accent(1010L, HeroAccentKind.SmileArc, 340L, 760L, 0.36f, lowAlpha = 0.26f)),
            atmospheres = arrayOf(glow(0.065f, gold, 1.18f, 1.08f)),
        )
    }

    /**
     * Wink arguments are positional and follow the particle helper's parameter order: id, kind,
     * anchor, depth, lowEnabled, primary, ratio, lo, hi, alpha, color, motion. A front star lands
     * on the right upper side with a comet arc at side 1. Its glow is sized from the core diameter
     * instead of the figure. Cue 1100 gets lowCount 1 and cue 1101 gets lowCount 0.
     */
    private fun wink(): HeroFxSpec =
        HeroFxSpec(
            stableId = 101,
            expressionMode = HeroEyeMode.ClassicWink,
            particleCues = listOf(
                cue(
                    1100L,
                    360L,
                    800L,
                    particle(
                        0,
                        HeroParticleKind.FourPointStar,
                        HeroAnchor.RightUpper,
                        HeroParticleDepth.Front,
                        true,
                        true,
                        0.13f,
                        24f,
                        34f,
                        0.9f,
                        gold,
                        HeroParticleMotion.EaseOutRay(-20f, 0.13f),
                        spin = 18f,
                    ),
                ),
                cue(
                    1101L,
                    440L,
                    620L,
                    particle(
                        1,
                        HeroParticleKind.MiniTwinkle,
                        HeroAnchor.TopRight,
                        HeroParticleDepth.Back,
                        false,
                        false,
                        0.05f,
                        9f,
                        14f,
                        0.64f,
                        cream,
                        HeroParticleMotion.EaseOutRay(-35f, 0.07f),
                    ),
                    particle(
                        2,
                        HeroParticleKind.MiniTwinkle,
                        HeroAnchor.RightMiddle,
                        HeroParticleDepth.Back,
                        false,
                        false,
                        0.05f,
                        9f,
                        14f,
                        0.64f,
                        gold,
                        HeroParticleMotion.EaseOutRay(-5f, 0.07f),
                    ),
                ),
            ),
            accents = arrayOf(
                accent(
                    1110L,
                    HeroAccentKind.CometArc,
                    360L,
                    560L,
                    0.42f,
                    anchor = HeroAnchor.RightUpper,
                    attached = false,
                    side = 1,
                    lowAlpha = 0.3f,
                ),
            ),
            atmospheres = arrayOf(
                glow(0.06f, gold, 0.50f, 0.55f, HeroAnchor.RightUpper, widthUsesCoreDiameter = true),
            ),
        )

    /**
     * Four large stars ray outward from the top and upper sides, six glints scatter behind them,
     * and crown rays play under the strongest default core glow.
     */
    private fun stars(): HeroFxSpec {
        // Stars on the top anchors draw behind and stars on the side anchors in front. Each ray
        // angle pairs with the anchor at the same index, for example TopLeft with -120 and
        // RightUpper with -20. Odd indices are scaled to 0.84 and spin the opposite way to even
        // ones.
        val large = List(4) { i ->
            particle(
                id = i,
                kind = HeroParticleKind.FourPointStar,
                anchor = listOf(
                    HeroAnchor.TopLeft,
                    HeroAnchor.TopRight,
                    HeroAnchor.LeftUpper,
                    HeroAnchor.RightUpper,
                )[i],
                depth = if (i < 2) HeroParticleDepth.Back else HeroParticleDepth.Front,
                lowEnabled = true,
                primary = true,
                ratio = 0.11f,
                lo = 20f,
                hi = 30f,
                alpha = 0.88f,
                color = if (i % 2 == 0) gold else cream,
                motion = HeroParticleMotion.EaseOutRay(
                    listOf(-120f, -60f, -160f, -20f)[i],
                    0.09f,
                ),
                rotation = listOf(-12f, 14f, 8f, -8f)[i],
                spin = if (i % 2 == 0) -16f else 16f,
                sizeMultiplier = if (i % 2 == 0) 1f else 0.84f,
            )
        }
        // Two glints share TopCenter and are split by xOffset: -0.12 for i = 0 and +0.12 for i =
        // 1, with 0 for the rest. Even indices (TopCenter, LeftMiddle, LeftLower) drift with
        // negative x, and odd ones with positive x.
        val twinkle = List(6) { i ->
            particle(
                id = i + 10,
                kind = HeroParticleKind.DiamondGlint,
                anchor = listOf(
                    HeroAnchor.TopCenter,
                    HeroAnchor.TopCenter,
                    HeroAnchor.LeftMiddle,
                    HeroAnchor.RightMiddle,
                    HeroAnchor.LeftLower,
                    HeroAnchor.RightLower,
                )[i],
                depth = HeroParticleDepth.Back,
                lowEnabled = false,
                primary = false,
                ratio = 0.048f,
                lo = 9f,
                hi = 13f,
                alpha = 0.62f,
                color = if (i % 2 == 0) cream else gold,
                motion = HeroParticleMotion.Ballistic(if (i == 0 || i == 2 || i == 4) -0.1f else 0.1f, -0.16f, 0.09f),
                xOffset = if (i < 2) if (i == 0) -0.12f else 0.12f else 0f,
            )
        }
        // Positional arguments follow the named order used in smile(): stableId, expressionMode,
        // particleCues, accents, atmospheres.
        return HeroFxSpec(
            102,
            HeroEyeMode.ClassicStarEyes,
            listOf(
                cue(1200L, 340L, 820L, *large.toTypedArray()),
                cue(1201L, 430L, 680L, *twinkle.toTypedArray()),
            ),
            arrayOf(accent(1210L, HeroAccentKind.CrownRays, 340L, 700L, 0.32f, lowAlpha = 0.24f)),
            arrayOf(glow(0.09f, gold, 1.24f, 1.14f)),
        )
    }

    /**
     * The two front hearts float upward with phases 0 and π, so their sway runs half a cycle
     * apart.
     */
    private fun hearts(): HeroFxSpec {
        val heartArgs = List(2) { i ->
            particle(
                id = i,
                kind = HeroParticleKind.Heart,
                anchor = if (i == 0) HeroAnchor.LeftMiddle else HeroAnchor.RightMiddle,
                depth = HeroParticleDepth.Front,
                lowEnabled = true,
                primary = true,
                ratio = 0.11f,
                lo = 21f,
                hi = 30f,
                alpha = 0.86f,
                color = rose,
                motion = HeroParticleMotion.FloatUp(if (i == 0) -0.045f else 0.045f, -0.16f, phaseRadians = if (i == 0) 0f else kotlin.math.PI.toFloat()),
                rotation = if (i == 0) -12f else 12f,
                swing = 5f,
            )
        }
        // Ids 10 to 12. Only the TopRight heart (i = 1) stays in low mode. Peach and cream
        // alternate by parity.
        val floating = List(3) { i ->
            particle(
                id = i + 10,
                kind = HeroParticleKind.Heart,
                anchor = listOf(
                    HeroAnchor.TopLeft,
                    HeroAnchor.TopRight,
                    HeroAnchor.RightUpper,
                )[i],
                depth = HeroParticleDepth.Back,
                lowEnabled = i == 1,
                primary = false,
                ratio = 0.075f,
                lo = 14f,
                hi = 21f,
                alpha = 0.68f,
                color = if (i % 2 == 0) peach else cream,
                motion = HeroParticleMotion.FloatUp(if (i == 0) -0.035f else 0.035f, -0.19f),
                rotation = if (i == 0) -12f else 12f,
                swing = 5f,
            )
        }
        // Ids 20 and 21 are low-disabled, so cue 1302 gets lowCount 0.
        val sparkle = List(2) { i ->
            particle(
                id = i + 20,
                kind = HeroParticleKind.WarmOrb,
                anchor = if (i == 0) HeroAnchor.LeftLower else HeroAnchor.RightLower,
                depth = HeroParticleDepth.Back,
                lowEnabled = false,
                primary = false,
                ratio = 0.038f,
                lo = 7f,
                hi = 10f,
                alpha = 0.5f,
                color = cream,
                motion = HeroParticleMotion.FloatUp(if (i == 0) -0.025f else 0.025f, -0.12f),
            )
        }
        // The second heart outline starts later and is switched off in low mode. Its lowAlpha
        // falls back to 0.15 and its colour to the gold default.
        return HeroFxSpec(
            103,
            HeroEyeMode.ClassicHeartEyes,
            listOf(
                cue(1300L, 340L, 860L, *heartArgs.toTypedArray()),
                cue(1301L, 430L, 760L, *floating.toTypedArray()),
                cue(1302L, 440L, 620L, *sparkle.toTypedArray()),
            ),
            arrayOf(
                accent(1310L, HeroAccentKind.HeartOutline, 340L, 720L, 0.24f, lowAlpha = 0.18f, color = rose),
                accent(1311L, HeroAccentKind.HeartOutline, 540L, 620L, 0.15f, lowEnabled = false),
            ),
            arrayOf(glow(0.075f, rose, 1.20f, 1.08f)),
        )
    }

    /**
     * Mirrored blush petals drift from the cheeks under shy brackets.
     */
    private fun blush(): HeroFxSpec {
        // Even indices are the middle anchors. They draw in front, stay in low mode and use rose,
        // while odd indices are back-layer peach. Each CubicDrift value takes its sign from the
        // side: negative x for i < 2 (left anchors) and positive for the right ones. The y values
        // are shared by all four.
        val petals = List(4) { i ->
            particle(
                id = i,
                kind = HeroParticleKind.BlushPetal,
                anchor = listOf(
                    HeroAnchor.LeftMiddle,
                    HeroAnchor.LeftLower,
                    HeroAnchor.RightMiddle,
                    HeroAnchor.RightLower,
                )[i],
                depth = if (i % 2 == 0) HeroParticleDepth.Front else HeroParticleDepth.Back,
                lowEnabled = i % 2 == 0,
                primary = true,
                ratio = 0.09f,
                lo = 17f,
                hi = 24f,
                alpha = 0.8f,
                color = if (i % 2 == 0) rose else peach,
                motion = HeroParticleMotion.CubicDrift(if (i < 2) -0.025f else 0.025f, -0.025f, if (i < 2) -0.095f else 0.095f, -0.095f, if (i < 2) -0.06f else 0.06f, -0.17f),
                rotation = if (i < 2) -18f else 18f,
                spin = if (i < 2) -12f else 12f,
            )
        }
        // Unlike the other specs, this call passes a sixth argument. The two cheek glows fill the
        // atmospheres slot and the weaker core glow goes in the parameter that follows.
        return HeroFxSpec(
            104,
            HeroEyeMode.ClassicBlush,
            listOf(cue(1400L, 380L, 800L, *petals.toTypedArray())),
            arrayOf(
                accent(1410L, HeroAccentKind.ShyBrackets, 390L, 700L, 0.32f, lowAlpha = 0.24f, color = rose),
            ),
            arrayOf(
                glow(0.06f, rose, 0.34f, 0.28f, HeroAnchor.LeftMiddle, widthUsesCoreDiameter = true),
                glow(0.06f, rose, 0.34f, 0.28f, HeroAnchor.RightMiddle, widthUsesCoreDiameter = true),
            ),
            arrayOf(glow(0.04f, rose, 1.10f, 1.02f)),
        )
    }

    /**
     * Sage bubbles float up beside and above the figure, with a breathing ripple at ground level.
     */
    private fun content(): HeroFxSpec {
        // Sizes step down 1, 0.82 and 0.70. The two side bubbles draw in front and stay in low
        // mode; the TopRight bubble does not. Only i = 0 drifts left.
        val bubbles = List(3) { i ->
            particle(
                id = i,
                kind = HeroParticleKind.AirBubble,
                anchor = listOf(
                    HeroAnchor.LeftMiddle,
                    HeroAnchor.RightMiddle,
                    HeroAnchor.TopRight,
                )[i],
                depth = if (i < 2) HeroParticleDepth.Front else HeroParticleDepth.Back,
                lowEnabled = i < 2,
                primary = true,
                ratio = 0.095f,
                lo = 18f,
                hi = 26f,
                alpha = 0.66f,
                color = sage,
                motion = HeroParticleMotion.FloatUp(if (i == 0) -0.025f else 0.025f, -0.10f, 0.012f, 1.8f),
                sizeMultiplier = listOf(1f, 0.82f, 0.70f)[i],
            )
        }
        // The ripple is anchored at GroundCenter with attached set to false, unlike the default
        // core-attached accents.
        return HeroFxSpec(
            105,
            HeroEyeMode.ClassicContent,
            listOf(cue(1500L, 380L, 860L, *bubbles.toTypedArray())),
            arrayOf(
                accent(
                    1510L,
                    HeroAccentKind.BreathRipple,
                    380L,
                    800L,
                    0.26f,
                    anchor = HeroAnchor.GroundCenter,
                    attached = false,
                    lowAlpha = 0.2f,
                    color = sage,
                ),
            ),
            arrayOf(glow(0.055f, sage, 1.10f, 1.02f)),
        )
    }

    /**
     * Four cream rays burst outward, hollow amber orbs follow, and a shock ring flashes.
     */
    private fun surprise(): HeroFxSpec {
        // Each ray is rotated to its own motion angle plus 90 degrees, for example -115 becomes
        // -25. Only the side rays (i >= 2) set wideAspect, so cue 1600 has lowCount 4 - 1 = 3.
        val rays = List(4) { i ->
            particle(
                id = i,
                kind = HeroParticleKind.SurpriseRay,
                anchor = listOf(
                    HeroAnchor.TopLeft,
                    HeroAnchor.TopRight,
                    HeroAnchor.LeftUpper,
                    HeroAnchor.RightUpper,
                )[i],
                depth = if (i < 2) HeroParticleDepth.Back else HeroParticleDepth.Front,
                lowEnabled = true,
                primary = true,
                ratio = 0.10f,
                lo = 19f,
                hi = 28f,
                alpha = 0.88f,
                color = cream,
                motion = HeroParticleMotion.EaseOutRay(listOf(-115f, -65f, -160f, -20f)[i], 0.12f),
                rotation = listOf(-115f, -65f, -160f, -20f)[i] + 90f,
                wideAspect = i >= 2,
            )
        }
        // The ray angles -170 and -10 sit mirrored either side of -90, one orb for each middle
        // anchor. Neither orb runs in low mode.
        val orbs = List(2) { i ->
            particle(
                id = i + 10,
                kind = HeroParticleKind.HollowOrb,
                anchor = if (i == 0) HeroAnchor.LeftMiddle else HeroAnchor.RightMiddle,
                depth = HeroParticleDepth.Back,
                lowEnabled = false,
                primary = false,
                ratio = 0.046f,
                lo = 8f,
                hi = 13f,
                alpha = 0.62f,
                color = amber,
                motion = HeroParticleMotion.EaseOutRay(if (i == 0) -170f else -10f, 0.09f),
            )
        }
        return HeroFxSpec(
            106,
            HeroEyeMode.ClassicSurprise,
            listOf(
                cue(1600L, 340L, 620L, *rays.toTypedArray()),
                cue(1601L, 420L, 580L, *orbs.toTypedArray()),
            ),
            arrayOf(accent(1610L, HeroAccentKind.ShockRing, 340L, 560L, 0.40f, lowAlpha = 0.28f)),
            arrayOf(glow(0.075f, gold, 1.20f, 1.10f)),
        )
    }

    /**
     * A gesture egg that keeps the normal eyes and shows steam, embers, huff arcs and an amber
     * glow with its own shorter timing.
     */
    private fun angry(): HeroFxSpec {
        // Both wisps set facingDirection, so cue 2000 has lowCount 2 - 1 = 1.
        val steam = List(2) { i ->
            particle(
                id = i,
                kind = HeroParticleKind.SteamWisp,
                anchor = if (i == 0) HeroAnchor.LeftUpper else HeroAnchor.RightUpper,
                depth = HeroParticleDepth.Front,
                lowEnabled = true,
                primary = true,
                ratio = 0.13f,
                lo = 24f,
                hi = 34f,
                alpha = 0.72f,
                color = if (i == 0) cream else amber,
                motion = HeroParticleMotion.FloatUp(if (i == 0) -0.025f else 0.025f, -0.14f, 0.012f, 1.6f),
                facingDirection = true,
            )
        }
        // Only the lower embers (odd i) stay in low mode, giving cue 2001 a lowCount of 2.
        val embers = List(4) { i ->
            particle(
                id = i + 10,
                kind = HeroParticleKind.AmberEmber,
                anchor = listOf(
                    HeroAnchor.LeftUpper,
                    HeroAnchor.LeftLower,
                    HeroAnchor.RightUpper,
                    HeroAnchor.RightLower,
                )[i],
                depth = HeroParticleDepth.Back,
                lowEnabled = i % 2 == 1,
                primary = false,
                ratio = 0.045f,
                lo = 8f,
                hi = 12f,
                alpha = 0.64f,
                color = amber,
                motion = HeroParticleMotion.Ballistic(if (i < 2) -0.1f else 0.1f, -0.09f, 0.1f),
            )
        }
        return HeroFxSpec(
            200,
            HeroEyeMode.Normal,
            listOf(
                cue(2000L, 240L, 740L, *steam.toTypedArray()),
                cue(2001L, 320L, 620L, *embers.toTypedArray()),
            ),
            arrayOf(accent(2010L, HeroAccentKind.HuffArcs, 240L, 640L, 0.34f, lowAlpha = 0.24f, color = amber)),
            arrayOf(glow(0.075f, amber, 1.16f, 1.05f, attackMs = 120L, peakMs = 300L, holdMs = 500L, fadeMs = 900L)),
        )
    }

    /**
     * Three stars share OrbitCenter and are spaced by orbit phase: 0, 120 and 240 degrees.
     */
    private fun dizzy(): HeroFxSpec {
        // Because the first star uses AttachedOrbit, the cue helper gives the whole cue
        // AnchorAttached coordinates. The middle star is dropped in low mode.
        val stars = List(3) { i ->
            particle(
                id = i,
                kind = HeroParticleKind.OrbitStar,
                anchor = HeroAnchor.OrbitCenter,
                depth = HeroParticleDepth.Back,
                lowEnabled = i != 1,
                primary = true,
                ratio = 0.115f,
                lo = 22f,
                hi = 30f,
                alpha = 0.86f,
                color = if (i % 2 == 0) gold else cream,
                motion = HeroParticleMotion.AttachedOrbit(phaseDeg = i * 120f),
            )
        }
        // Cue and orbit arc both last 1280 ms, the longest lifetime in this set. The glow holds
        // until 450 ms and ends at 1000 ms.
        return HeroFxSpec(
            201,
            HeroEyeMode.DizzyLoop,
            listOf(cue(2100L, 300L, 1280L, *stars.toTypedArray())),
            arrayOf(
                accent(
                    2110L,
                    HeroAccentKind.OrbitArc,
                    300L,
                    1280L,
                    0.24f,
                    anchor = HeroAnchor.OrbitCenter,
                    lowAlpha = 0.24f,
                ),
            ),
            arrayOf(glow(0.045f, gold, 1.12f, 1.02f, attackMs = 300L, peakMs = 450L, holdMs = 450L, fadeMs = 1000L)),
        )
    }

    /**
     * Sweat drops fly off the upper and top anchors, two smaller drops follow from the middle
     * anchors, and fluster brackets play over a short cream glow.
     */
    private fun fluster(): HeroFxSpec {
        // Even indices are the left anchors. They use mistBlue, read straight from HeroFxColors
        // rather than through an alias, and negative x velocity. The top drops (i >= 2) set
        // wideAspect, giving cue 2200 a lowCount of 4 - 1 = 3.
        val sweat = List(4) { i ->
            particle(
                id = i,
                kind = HeroParticleKind.FlusterDrop,
                anchor = listOf(
                    HeroAnchor.LeftUpper,
                    HeroAnchor.RightUpper,
                    HeroAnchor.TopLeft,
                    HeroAnchor.TopRight,
                )[i],
                depth = if (i < 2) HeroParticleDepth.Front else HeroParticleDepth.Back,
                lowEnabled = true,
                primary = true,
                ratio = 0.100f,
                lo = 19f,
                hi = 28f,
                alpha = 0.80f,
                color = if (i % 2 == 0) HeroFxColors.mistBlue else cream,
                motion = HeroParticleMotion.Ballistic(if (i % 2 == 0) -0.12f else 0.12f, -0.15f, 0.24f),
                rotation = listOf(-16f, 16f, -16f, 16f)[i],
                wideAspect = i >= 2,
            )
        }
        // Cue 2201's two drops are both low-disabled, so that cue has lowCount 0 while keeping
        // standardCount 2.
        return HeroFxSpec(
            202,
            HeroEyeMode.Normal,
            listOf(
                cue(2200L, 220L, 700L, *sweat.toTypedArray()),
                cue(
                    2201L,
                    280L,
                    550L,
                    particle(
                        10,
                        HeroParticleKind.FlusterDrop,
                        HeroAnchor.LeftMiddle,
                        HeroParticleDepth.Back,
                        false,
                        false,
                        0.065f,
                        12f,
                        18f,
                        0.62f,
                        HeroFxColors.mistBlue,
                        HeroParticleMotion.Ballistic(-0.096f, -0.12f, 0.24f),
                        rotation = -16f,
                    ),
                    particle(
                        11,
                        HeroParticleKind.FlusterDrop,
                        HeroAnchor.RightMiddle,
                        HeroParticleDepth.Back,
                        false,
                        false,
                        0.065f,
                        12f,
                        18f,
                        0.62f,
                        cream,
                        HeroParticleMotion.Ballistic(0.096f, -0.12f, 0.24f),
                        rotation = 16f,
                    ),
                ),
            ),
            arrayOf(
                accent(2210L, HeroAccentKind.FlusterBrackets, 240L, 680L, 0.34f, lowAlpha = 0.24f, color = cream),
            ),
            arrayOf(glow(0.06f, cream, 1.16f, 1.06f, attackMs = 100L, peakMs = 260L, holdMs = 480L, fadeMs = 800L)),
        )
    }

    /**
     * Maps short argument names onto HeroParticleSpec fields. ratio becomes sizeRatio, lo and hi
     * become sizeMinDp and sizeMaxDp, spin becomes angularVelocityDegPerSecond, and wideAspect and
     * facingDirection become the low-mode side requirements. Every optional value defaults to a
     * neutral 0, 1 or false.
     */
    private fun particle(
        id: Int,
        kind: HeroParticleKind,
        anchor: HeroAnchor,
        depth: HeroParticleDepth,
        lowEnabled: Boolean,
        primary: Boolean,
        ratio: Float,
        lo: Float,
        hi: Float,
        alpha: Float,
        color: Int,
        motion: HeroParticleMotion,
        rotation: Float = 0f,
        spin: Float = 0f,
        sizeMultiplier: Float = 1f,
        xOffset: Float = 0f,
        swing: Float = 0f,
        wideAspect: Boolean = false,
        facingDirection: Boolean = false,
    ): HeroParticleSpec = HeroParticleSpec(
        candidateId = id,
        kind = kind,
        anchor = anchor,
        depth = depth,
        lowEnabled = lowEnabled,
        primary = primary,
        sizeRatio = ratio,
        sizeMinDp = lo,
        sizeMaxDp = hi,
        peakAlpha = alpha,
        colorArgb = color,
        motion = motion,
        initialRotationDeg = rotation,
        angularVelocityDegPerSecond = spin,
        sizeMultiplier = sizeMultiplier,
        offsetXD = xOffset,
        rotationSwayDeg = swing,
        lowRequiresWiderSide = wideAspect,
        lowRequiresFacingSide = facingDirection,
    )

    /**
     * Wraps one or more candidates into a cue. Start and duration are given in milliseconds and
     * stored in nanoseconds.
     */
    private fun cue(
        id: Long,
        startMs: Long,
        durationMs: Long,
        vararg particles: HeroParticleSpec,
    ): HeroParticleCue {
        // An empty vararg throws here. The cue's coordinate mode, kind and anchor all come from
        // this first particle only.
        val first = particles[0]
        // Min and max lifetime are both set to durationMs, so particles in a cue all get the same
        // lifetime. Worked lowCount example: fluster's sweat has four low-enabled drops and one
        // wideAspect flag, giving 4 - 1 = 3.
        return HeroParticleCue(
            cueId = id,
            atNanos = ms(startMs),
            lifetimeMinNanos = ms(durationMs),
            lifetimeMaxNanos = ms(durationMs),
            coordinateMode = if (first.motion is HeroParticleMotion.AttachedOrbit) {
                HeroParticleCoordinateMode.AnchorAttached
            } else {
                HeroParticleCoordinateMode.WorldAfterEmission
            },
            candidates = arrayOf(*particles),
            kind = first.kind,
            anchor = first.anchor,
            standardCount = particles.size,
            // At most one particle is dropped for each side requirement.
            lowCount = particles
                .count { it.lowEnabled }
                .minus(if (particles.any { it.lowRequiresWiderSide }) 1 else 0)
                .minus(if (particles.any { it.lowRequiresFacingSide }) 1 else 0),
        )
    }

    /**
     * lowAlpha defaults to strongAlpha, so an accent without an explicit low value keeps the same
     * peak in low mode. By default the accent sits at CoreCenter, attached, enabled in low mode,
     * at side 0 and in gold.
     */
    private fun accent(
        id: Long,
        kind: HeroAccentKind,
        startMs: Long,
        durationMs: Long,
        strongAlpha: Float,
        anchor: HeroAnchor = HeroAnchor.CoreCenter,
        attached: Boolean = true,
        lowEnabled: Boolean = true,
        side: Int = 0,
        lowAlpha: Float = strongAlpha,
        color: Int = gold,
    ): HeroAccentCueSpec =
        HeroAccentCueSpec(
            cueId = id,
            kind = kind,
            atNanos = ms(startMs),
            lifetimeNanos = ms(durationMs),
            peakAlpha = strongAlpha,
            anchor = anchor,
            attached = attached,
            lowEnabled = lowEnabled,
            side = side,
            lowPeakAlpha = lowAlpha,
            colorArgb = color,
        )

    /**
     * The attack, peak, hold and fade values are time points measured from the cue start, not
     * durations. The defaults 120, 380, 650 and 1180 ms rise in order. diameter feeds the height
     * fraction and width feeds the width fraction. The colour is stored on both the inner
     * HeroAtmosphereCue and the outer spec.
     */
    private fun glow(
        alpha: Float,
        color: Int,
        diameter: Float,
        width: Float,
        anchor: HeroAnchor = HeroAnchor.CoreCenter,
        attackMs: Long = 120L,
        peakMs: Long = 380L,
        holdMs: Long = 650L,
        fadeMs: Long = 1180L,
        widthUsesCoreDiameter: Boolean = false,
    ): HeroAtmosphereCueSpec =
        HeroAtmosphereCueSpec(
            HeroAtmosphereCue(
                startNanos = ms(attackMs),
                peakNanos = ms(peakMs),
                holdEndNanos = ms(holdMs),
                endNanos = ms(fadeMs),
                peakAlpha = alpha,
                colorArgb = color,
            ),
            centerAnchor = anchor,
            widthFigureFraction = width,
            heightFigureFraction = diameter,
            widthUsesD = widthUsesCoreDiameter,
            colorArgb = color,
        )

    /**
     * Converts milliseconds to nanoseconds on Long, for example 340 ms to 340_000_000 ns.
     */
    private fun ms(value: Long): Long = value * 1_000_000L
}
