/*
 * Turns a HeroSceneGeometry snapshot into an immutable Resolved value and answers placement
 * questions against it: whether a particle point or box may be drawn, and where a rig anchor lands
 * on screen. Resolved copies every rectangle up front, and later queries read those copies, except
 * allowsParticle, which defers entirely to the source geometry when one is present. Empty holds
 * zero rectangles and no source geometry.
 */
package com.pelvania.mobile.home.hero

object HeroRendererGeometry {
    const val FaceTopFraction = 0.25f
    const val FaceHeightFraction = 0.5f
    const val FaceWidthFraction = 0.5f

    fun resolve(input: HeroSceneGeometry): Resolved {
        // A non-finite, zero or negative density becomes 1, so Resolved never carries NaN or a
        // non-positive density.
        val safeDensity = if (input.density.isFinite() && input.density > 0f) input.density else 1f
        return Resolved(
            sceneBounds = input.sceneRectPx,
            figureRect = input.figureRectPx,
            faceRect = input.faceRectPx,
            blackScreenRect = input.blackScreenRectPx,
            fxViewport = input.fxViewportPx,
            faceExclusion = input.faceExclusionPx,
            protectedUiRects = Array(input.protectedRectCount, input::protectedRectAt),
            sourceGeometry = input,
            density = safeDensity,
            rig = input.rig,
            geometryEpoch = input.geometryEpoch,
            ddp = input.ddp
        )
    }

    data class Resolved(
        val sceneBounds: HeroRect,
        val figureRect: HeroRect,
        val faceRect: HeroRect,
        val blackScreenRect: HeroRect,
        val fxViewport: HeroRect,
        val faceExclusion: HeroRect,
        val protectedUiRects: Array<HeroRect>,
        val sourceGeometry: HeroSceneGeometry?,
        val density: Float,
        val rig: HeroFaceRig,
        val geometryEpoch: Long,
        val ddp: Float
    ) {
        fun allowsParticle(x: Float, y: Float, depth: HeroParticleDepth): Boolean {
            if (!x.isFinite() || !y.isFinite()) return false
            // With a source geometry the whole decision is its own; the checks below run only when
            // sourceGeometry is null, as in Empty.
            sourceGeometry?.let { return it.isSafeForParticle(x, y, depth) }
            if (!fxViewport.contains(x, y)) return false
            if (depth == HeroParticleDepth.Front && faceExclusion.contains(x, y)) return false
            protectedUiRects.forEach { rect -> if (rect.contains(x, y)) return false }
            return true
        }

        fun allowsParticleBounds(
            left: Float,
            top: Float,
            right: Float,
            bottom: Float,
            depth: HeroParticleDepth
        ): Boolean {
            if (
                !left.isFinite() || !top.isFinite() || !right.isFinite() || !bottom.isFinite() ||
                right < left || bottom < top
            ) return false
            // Unlike allowsParticle, this never consults sourceGeometry. The box must lie fully
            // inside fxViewport, edges included, and overlap tests are strict, so a box whose
            // right equals a protected rect's left is allowed.
            if (left < fxViewport.left || top < fxViewport.top || right > fxViewport.right || bottom > fxViewport.bottom) return false
            protectedUiRects.forEach { rect ->
                if (left < rect.right && right > rect.left && top < rect.bottom && bottom > rect.top) return false
            }
            // Face exclusion applies only to Front particles.
            return depth != HeroParticleDepth.Front ||
                !(left < faceExclusion.right && right > faceExclusion.left && top < faceExclusion.bottom && bottom > faceExclusion.top)
        }

        fun anchorPoint(anchor: HeroAnchor): HeroPoint {
            val shellPoint = rig.anchorInShell(anchor)
            // One uniform scale from rig shell pixels to figure width: width 300 over shell 600
            // gives 0.5, so shell point (200, 100) lands at left + 100, top + 50.
            val scale = figureRect.width / rig.sourceShellSizePx
            return HeroPoint(
                figureRect.left + shellPoint.x * scale,
                figureRect.top + shellPoint.y * scale
            )
        }

        companion object {
            val Empty = Resolved(
                sceneBounds = HeroRect(0f, 0f, 0f, 0f),
                figureRect = HeroRect(0f, 0f, 0f, 0f),
                faceRect = HeroRect(0f, 0f, 0f, 0f),
                blackScreenRect = HeroRect(0f, 0f, 0f, 0f),
                fxViewport = HeroRect(0f, 0f, 0f, 0f),
                faceExclusion = HeroRect(0f, 0f, 0f, 0f),
                protectedUiRects = emptyArray(),
                sourceGeometry = null,
                density = 1f,
                rig = HeroFaceRig.default,
                geometryEpoch = 0L,
                ddp = 0f
            )
        }
    }
}
