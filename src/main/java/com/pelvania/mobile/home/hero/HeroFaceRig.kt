/*
 * Holds the hero figure's geometry in two square source spaces, the shell image and the smaller
 * face image placed inside it. It converts points between the two spaces and scales shell-space
 * boxes to any on-screen figure size. Named anchors are either read from precomputed shell-space
 * points or derived on each call from the shell's core alpha bounds. Every method reads only
 * constructor values, so one instance can be shared freely. The companion's `default` supplies the
 * values used for the shipped artwork.
 */
package com.pelvania.mobile.home.hero

import kotlin.math.min

/**
 * Runtime geometry of the hero figure: shell source coordinates are 1024x1024
 * and face source coordinates are 336x336, with the face placed inside the shell.
 */
data class HeroFaceRig(
    val sourceShellSizePx: Int,
    val sourceFaceSizePx: Int,
    val faceInShellRect: HeroRect,
    val leftEye: HeroBitmapRegion,
    val rightEye: HeroBitmapRegion,
    val mouth: HeroBitmapRegion,
    val blackScreenInFace: HeroRect,
    val screenClipInShellPx: HeroRect,
    val shellCoreAlphaBoundsPx: HeroRect,
    val faceCoreAlphaBoundsPx: HeroRect,
    val shellCreamMedianSrgb: HeroRigColor,
    val faceWarmMedianSrgb: HeroRigColor,
    val screenBlackMedianSrgb: HeroRigColor,
    val anchors: HeroFaceRigAnchors,
) {
    /**
     * This returns the face size, not the shell size, so it must not be used to scale shell-space
     * values into figure pixels.
     */
    val sourceSizePx: Int
        get() = sourceFaceSizePx

    /**
     * The first ten cases return stored shell-space points from `anchors`. The rest are offsets
     * from the core box, scaled by its shorter side. For the default core (137,154)-(900,881),
     * taking width and height as the box's sides, the shorter side is 727. LeftUpper then lands at
     * x = 137 - 727*0.025 ≈ 118.8 and y = 154 + 727*0.25 = 335.75.
     */
    fun anchorInShell(anchor: HeroAnchor): HeroPoint {
        return when (anchor) {
            HeroAnchor.FaceCenter -> anchors.faceCenterShellPx
            HeroAnchor.EyeLeft -> anchors.eyeLeft.centroidShellPx
            HeroAnchor.EyeRight -> anchors.eyeRight.centroidShellPx
            HeroAnchor.MouthCenter -> anchors.mouthCenter.centroidShellPx
            HeroAnchor.Crown -> anchors.crownShellPx
            HeroAnchor.CrownLeft -> anchors.crownLeftShellPx
            HeroAnchor.CrownRight -> anchors.crownRightShellPx
            HeroAnchor.CheekOutsideLeft -> anchors.cheekOutsideLeftShellPx
            HeroAnchor.CheekOutsideRight -> anchors.cheekOutsideRightShellPx
            HeroAnchor.BodyCenter -> anchors.bodyCenterShellPx
            // Side anchors sit just outside the core's left or right edge, 2.5% of the diameter
            // out at 25% and 48% down and 1.5% out at 68% down. Top anchors sit 3% above the top
            // edge, with TopLeft and TopRight 28% either side of centre. GroundCenter sits 2%
            // below the bottom edge and OrbitCenter 1.5% above the top.
            HeroAnchor.LeftUpper -> coreAnchor(core.left - coreDiameter * 0.025f, core.top + core.height * 0.25f)
            HeroAnchor.RightUpper -> coreAnchor(core.right + coreDiameter * 0.025f, core.top + core.height * 0.25f)
            HeroAnchor.LeftMiddle -> coreAnchor(core.left - coreDiameter * 0.025f, core.top + core.height * 0.48f)
            HeroAnchor.RightMiddle -> coreAnchor(core.right + coreDiameter * 0.025f, core.top + core.height * 0.48f)
            HeroAnchor.LeftLower -> coreAnchor(core.left - coreDiameter * 0.015f, core.top + core.height * 0.68f)
            HeroAnchor.RightLower -> coreAnchor(core.right + coreDiameter * 0.015f, core.top + core.height * 0.68f)
            HeroAnchor.TopLeft -> coreAnchor(core.centerX - coreDiameter * 0.28f, core.top - coreDiameter * 0.03f)
            HeroAnchor.TopCenter -> coreAnchor(core.centerX, core.top - coreDiameter * 0.03f)
            HeroAnchor.TopRight -> coreAnchor(core.centerX + coreDiameter * 0.28f, core.top - coreDiameter * 0.03f)
            HeroAnchor.GroundCenter -> coreAnchor(core.centerX, core.bottom + coreDiameter * 0.02f)
            HeroAnchor.OrbitCenter -> coreAnchor(core.centerX, core.top - coreDiameter * 0.015f)
            HeroAnchor.CoreCenter -> coreAnchor(core.centerX, core.centerY)
        }
    }

    /**
     * One scale from the placed face's width serves both axes, so the face placement is treated as
     * square. With the defaults the scale is 512/336 ≈ 1.5238. The face point (95.516, 158.3519)
     * maps to about (401.548, 497.298), which matches the stored left-eye shell centroid.
     */
    fun faceSourcePointToShellSource(point: HeroPoint): HeroPoint {
        val scale = faceInShellRect.width / sourceFaceSizePx.toFloat()
        return HeroPoint(
            x = faceInShellRect.left + point.x * scale,
            y = faceInShellRect.top + point.y * scale,
        )
    }

    /**
     * This is the exact inverse of `faceSourcePointToShellSource`. If the placed face has zero
     * width, the scale is 0 and the float division yields Infinity or NaN instead of throwing.
     */
    fun shellSourcePointToFaceSource(point: HeroPoint): HeroPoint {
        val scale = faceInShellRect.width / sourceFaceSizePx.toFloat()
        return HeroPoint(
            x = (point.x - faceInShellRect.left) / scale,
            y = (point.y - faceInShellRect.top) / scale,
        )
    }

    /**
     * Scaling is uniform and anchored at the shell's top-left corner, with no offset. For a 512 px
     * figure the scale is 0.5, so the default face box 256..768 becomes 128..384.
     */
    fun shellSourceRectToFigurePx(rect: HeroRect, figureSizePx: Float): HeroRect {
        val scale = figureSizePx / sourceShellSizePx.toFloat()
        return HeroRect(
            left = rect.left * scale,
            top = rect.top * scale,
            right = rect.right * scale,
            bottom = rect.bottom * scale,
        )
    }

    /**
     * This uses the same scale as `shellSourceRectToFigurePx`, so it pairs with `anchorInShell` to
     * place anchors on screen in the same frame as the scaled boxes.
     */
    fun shellSourcePointToFigurePx(point: HeroPoint, figureSizePx: Float): HeroPoint {
        val scale = figureSizePx / sourceShellSizePx.toFloat()
        return HeroPoint(point.x * scale, point.y * scale)
    }

    fun faceLayerRectInFigurePx(figureSizePx: Float): HeroRect {
        return shellSourceRectToFigurePx(faceInShellRect, figureSizePx)
    }

    fun shellCoreRectInFigurePx(figureSizePx: Float): HeroRect {
        return shellSourceRectToFigurePx(shellCoreAlphaBoundsPx, figureSizePx)
    }

    /**
     * This gives the same point as the CoreCenter anchor.
     */
    fun visualCoreCenterInShell(): HeroPoint {
        return HeroPoint(
            x = shellCoreAlphaBoundsPx.centerX,
            y = shellCoreAlphaBoundsPx.centerY,
        )
    }

    fun screenClipInFigurePx(figureSizePx: Float): HeroRect {
        return shellSourceRectToFigurePx(screenClipInShellPx, figureSizePx)
    }

    /**
     * `blackScreenInFace` holds fractions of the face side, so each edge is multiplied by the
     * layer size. A 256 px layer puts the left edge near 26 px. This box is independent of
     * `screenClipInShellPx`, and neither is derived from the other.
     */
    fun screenClipInFaceLayerPx(faceLayerSizePx: Float): HeroRect {
        return HeroRect(
            left = blackScreenInFace.left * faceLayerSizePx,
            top = blackScreenInFace.top * faceLayerSizePx,
            right = blackScreenInFace.right * faceLayerSizePx,
            bottom = blackScreenInFace.bottom * faceLayerSizePx,
        )
    }

    /**
     * This is a plain constructor wrapper that gives all core-derived anchors a single
     * construction point.
     */
    private fun coreAnchor(x: Float, y: Float): HeroPoint {
        return HeroPoint(x, y)
    }

    private val core: HeroRect
        get() = shellCoreAlphaBoundsPx

    /**
     * The shorter side keeps offsets proportional on both axes. Clamping at 0 means an inverted or
     * empty core collapses the derived anchors onto its edges instead of flipping them outward.
     */
    private val coreDiameter: Float
        get() = min(core.width, core.height).coerceAtLeast(0f)

    /**
     * `SchemaVersion` and the three digest strings are compile-time constants that travel with the
     * default rig values.
     */
    companion object {
        const val SchemaVersion = 1
        const val ShellSha256 = "d64633f8c8fd1583a8c46c5fb9a35637df7441d0b2ca5bf7f0a71bb0f0712602"
        const val BlinkSha256 = "664e41d672167d464af353e512050f4e06c807367b257d36ab8c3ea378f1dcf0"
        const val IdleOpenSha256 = "99fc6148a706dda0dffbd16a03c4be0a2ceacf2693c972f01b762af4e17b34ec"

        // The face is placed as a 512 px square centred in the 1024 shell (256..768). The eye and
        // mouth regions are repeated inside the feature rigs in `anchors`. `anchorInShell` reads
        // only `anchors`, so editing `leftEye`, `rightEye` or `mouth` alone does not move those
        // anchors. The `HeroFaceRigAnchors` and `HeroFaceFeatureRig` arguments are positional, so
        // their order matters. Each feature's last point equals its face-space centroid divided by
        // 336, for example 95.516/336 ≈ 0.284274.
        val default = HeroFaceRig(
            sourceShellSizePx = 1024,
            sourceFaceSizePx = 336,
            faceInShellRect = HeroRect(
                left = 256.0f,
                top = 256.0f,
                right = 768.0f,
                bottom = 768.0f,
            ),
            leftEye = HeroBitmapRegion(
                75,
                131,
                118,
                186,
            ),
            rightEye = HeroBitmapRegion(
                218,
                131,
                260,
                186,
            ),
            mouth = HeroBitmapRegion(
                148,
                169,
                187,
                189,
            ),
            blackScreenInFace = HeroRect(
                left = 0.101562f,
                top = 0.226562f,
                right = 0.916016f,
                bottom = 0.769531f,
            ),
            screenClipInShellPx = HeroRect(
                left = 308.0f,
                top = 372.0f,
                right = 725.0f,
                bottom = 650.0f,
            ),
            shellCoreAlphaBoundsPx = HeroRect(
                left = 137.0f,
                top = 154.0f,
                right = 900.0f,
                bottom = 881.0f,
            ),
            faceCoreAlphaBoundsPx = HeroRect(
                left = 76.0f,
                top = 132.0f,
                right = 260.0f,
                bottom = 188.0f,
            ),
            shellCreamMedianSrgb = HeroRigColor(234, 213, 192),
            faceWarmMedianSrgb = HeroRigColor(255, 232, 168),
            screenBlackMedianSrgb = HeroRigColor(0, 0, 0),
            anchors = HeroFaceRigAnchors(
                HeroPoint(
                    x = 167.0852f,
                    y = 165.1486f,
                ),
                HeroPoint(
                    x = 510.6061f,
                    y = 507.655f,
                ),
                HeroFaceFeatureRig(
                    HeroBitmapRegion(
                        75,
                        131,
                        118,
                        186,
                    ),
                    HeroPoint(
                        x = 95.516f,
                        y = 158.3519f,
                    ),
                    HeroPoint(
                        x = 401.5482f,
                        y = 497.2982f,
                    ),
                    HeroPoint(
                        x = 0.284274f,
                        y = 0.471285f,
                    ),
                    1873,
                ),
                HeroFaceFeatureRig(
                    HeroBitmapRegion(
                        218,
                        131,
                        260,
                        186,
                    ),
                    HeroPoint(
                        x = 238.7493f,
                        y = 158.507f,
                    ),
                    HeroPoint(
                        x = 619.8084f,
                        y = 497.5344f,
                    ),
                    HeroPoint(
                        x = 0.710563f,
                        y = 0.471747f,
                    ),
                    1871,
                ),
                HeroFaceFeatureRig(
                    HeroBitmapRegion(
                        148,
                        169,
                        187,
                        189,
                    ),
                    HeroPoint(
                        x = 166.9904f,
                        y = 178.587f,
                    ),
                    HeroPoint(
                        x = 510.4615f,
                        y = 528.1325f,
                    ),
                    HeroPoint(
                        x = 0.496995f,
                        y = 0.531509f,
                    ),
                    610,
                ),
                HeroPoint(
                    x = 649.5379f,
                    y = 306.8665f,
                ),
                HeroPoint(
                    x = 615.0f,
                    y = 306.8665f,
                ),
                HeroPoint(
                    x = 687.0f,
                    y = 306.8665f,
                ),
                HeroPoint(
                    x = 272.0f,
                    y = 566.44f,
                ),
                HeroPoint(
                    x = 761.0f,
                    y = 566.44f,
                ),
                HeroPoint(
                    x = 518.5f,
                    y = 517.5f,
                ),
            ),
        )
    }
}
