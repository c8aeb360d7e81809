/*
 * Draws one depth layer of the hero particle effect as a non-interactive overlay.
 * configureGeometry sets the clip rectangle and the origin offset, which maps scene coordinates
 * into the view. submitFrame filters each incoming particle by depth, face overlap, geometry
 * limits and an optional shared draw budget, then copies the ones it keeps into a fixed pool.
 * onDraw clips, translates and sends each pooled particle to a per-kind draw routine. Those
 * routines share the fill paint's alpha, which drawParticle sets before each particle and resets
 * to 255 afterwards. configureGeometry should run before frames arrive, or filtering uses the
 * Empty geometry.
 */
package com.pelvania.mobile.home.hero

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * The depth is fixed at construction, and submitFrame keeps only particles whose depth equals it,
 * so each layer needs its own instance.
 */
internal class HeroParticlesView @JvmOverloads constructor(
    context: Context,
    private val depth: HeroParticleDepth,
    attrs: AttributeSet? = null,
) : View(context, attrs) {
    /**
     * Shared fill paint. drawParticle sets its alpha for each particle, and the helpers copy that
     * alpha into their own paints as the particle's opacity.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        isFilterBitmap = true
    }
    /**
     * Style and stroke width are switched between passes, so every helper sets the style before
     * drawing with this paint.
     */
    private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Used only for the soft glow stroke, drawn at 12% of the particle alpha.
     */
    private val glyphGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Must be initialised before tinyStarBitmap, because createTinyStarBitmap reads this path and
     * property initialisers run in declaration order.
     */
    private val tinyStarPath = createNormalizedTinyStarPath()
    private val tinyStarBitmap = createTinyStarBitmap()
    private val shortArcBitmap = createArcBitmap(steam = false)
    private val steamCurlBitmap = createArcBitmap(steam = true)
    /**
     * Reused rectangles keep onDraw from allocating for each particle.
     */
    private val tinyStarDestinationRect = RectF()
    private val arcDestinationRect = RectF()
    private val fxClipRect = RectF()
    /**
     * Fixed pool of 48 reusable entries. submitFrame stops accepting particles once it is full.
     */
    private val particles = Array(48) { DrawParticle() }
    private var geometry: HeroRendererGeometry.Resolved = HeroRendererGeometry.Resolved.Empty
    /**
     * Only the first particleCount pool entries are valid; later entries keep stale data that is
     * never drawn.
     */
    private var particleCount = 0
    /**
     * The scene coordinate of the view's top-left corner. onDraw translates by its negation so
     * particle scene coordinates land correctly.
     */
    private var fxOriginX = 0f
    private var fxOriginY = 0f
    private var fxQuality = HeroQuality.Standard
    /**
     * When null, no budget limit applies.
     */
    private var drawBudget: HeroFxDrawBudgetState? = null
    /**
     * Face rectangle in scene pixels. It is only rewritten when the geometry has a source
     * geometry; otherwise it keeps its previous value.
     */
    private val currentFaceBounds = MutableHeroBoundsPx()
    private val currentBodyMatrix = MutableHeroBodyMatrix()

    init {
        // 关闭点击、焦点和无障碍，FX 层不参与事件。
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // A plain View skips onDraw unless this flag is cleared.
        setWillNotDraw(false)
    }

    /**
     * The budget may be shared. submitFrame calls tryReserve once for each particle that passes
     * every other filter.
     */
    fun setDrawBudget(budget: HeroFxDrawBudgetState?) {
        drawBudget = budget
    }

    /**
     * The viewport is converted to view-local coordinates. For example, a viewport left of 100
     * with an origin of 80 gives a clip left of 20.
     */
    fun configureGeometry(resolved: HeroRendererGeometry.Resolved) {
        geometry = resolved
        val viewportLayout = resolved.boundedFxViewportLayout()
        fxOriginX = viewportLayout.originX
        fxOriginY = viewportLayout.originY
        fxClipRect.set(
            resolved.fxViewport.left - fxOriginX,
            resolved.fxViewport.top - fxOriginY,
            resolved.fxViewport.right - fxOriginX,
            resolved.fxViewport.bottom - fxOriginY,
        )
        invalidate()
    }

    /**
     * Rebuilds the pool from a frame: it updates the face bounds, gates on render mode, filters
     * and budgets each particle, copies the ones it keeps, and invalidates only when something
     * changed visibly.
     */
    fun submitFrame(frame: MutableHeroFrame) {
        // Remembered so that a frame with no survivors still triggers a redraw that erases the
        // particles drawn before.
        val hadVisibleFrame = particleCount > 0
        // The face bounds are refreshed before the render-mode check, so they track the body even
        // when nothing is drawn.
        geometry.sourceGeometry?.let { sourceGeometry ->
            sourceGeometry.writeBodyMatrix(frame.body, currentBodyMatrix)
            sourceGeometry.writeFaceExclusionScenePx(
                matrix = currentBodyMatrix,
                out = currentFaceBounds,
            )
        }
        fxQuality = frame.fxQuality
        // Any mode other than HeroV3 empties the layer. It invalidates only if something was on
        // screen.
        if (frame.renderMode != HeroRenderMode.HeroV3) {
            if (particleCount != 0) {
                particleCount = 0
                invalidate()
            }
            return
        }

        // Guards a count outside the array size: 60 against an array of 50 becomes 50, and -3
        // becomes 0.
        val sourceCount = frame.particleCount.coerceIn(0, frame.particles.size)
        particleCount = 0
        for (index in 0 until sourceCount) {
            // Particles past the 48-entry pool are dropped silently.
            if (particleCount >= particles.size) break
            val source = frame.particles[index]
            // 粒子可能旋转，按对角线（√2）估算外扩，再加上描边或光晕宽度中较大者
            val visualExtentPx = sourceExtentPx(source) * 1.414214f + maxOf(
                maxOf(source.edgeWidthPx, source.lineWidthPx).coerceAtLeast(0f),
                if (source.glowEnabled && frame.fxQuality == HeroQuality.Standard) {
                    (geometry.ddp * 0.010f)
                        .coerceIn(1.8f, 2.6f)
                        .times(geometry.density)
                        .times(2.2f)
                } else {
                    0f
                },
            )
            // On the front layer, any overlap between the particle's square box and the face
            // rectangle drops the particle. onDraw also clips the face out.
            val clearlyInsideCurrentFace = source.active &&
                source.depth == depth &&
                depth == HeroParticleDepth.Front &&
                currentFaceBounds.intersects(
                    left = source.x - visualExtentPx * 0.5f,
                    top = source.y - visualExtentPx * 0.5f,
                    right = source.x + visualExtentPx * 0.5f,
                    bottom = source.y + visualExtentPx * 0.5f,
                )
            if (clearlyInsideCurrentFace) continue
            // Skips inactive particles, particles of another depth, and particles whose centre or
            // bounding box the geometry rejects.
            if (!source.active ||
                source.depth != depth ||
                !geometry.allowsParticle(source.x, source.y, depth) ||
                !geometry.allowsParticleBounds(
                    left = source.x - visualExtentPx * 0.5f,
                    top = source.y - visualExtentPx * 0.5f,
                    right = source.x + visualExtentPx * 0.5f,
                    bottom = source.y + visualExtentPx * 0.5f,
                    depth = depth,
                )
            ) continue
            // The budget is reserved only after every filter passes, so rejected particles cost
            // nothing. A failed reservation skips just this particle, so cheaper later ones can
            // still fit. A null budget makes the comparison false, so the particle is kept.
            val drawCost = DrawParticle.estimatedDrawCost(source, frame.fxQuality)
            if (drawBudget?.tryReserve(drawCost) == false) continue
            // Values are copied field by field, so the pool does not depend on the frame object
            // afterwards.
            particles[particleCount].copyFrom(source)
            particleCount++
        }
        if (particleCount > 0 || hadVisibleFrame) invalidate()
    }

    /**
     * A finite, positive maxExtentPx is used as is. Otherwise the per-kind base size is scaled by
     * density and by the scale clamped to 0.8–1.1. Example: Glint, density 2, scale 1.5 gives 4.5
     * × 2 × 1.1 = 9.9. The table matches DrawParticle.baseSizePx.
     */
    private fun sourceExtentPx(source: HeroParticleFrame): Float {
        val provided = source.maxExtentPx
        if (!provided.isInfinite() && !provided.isNaN() && source.maxExtentPx > 0f) return source.maxExtentPx
        val clampedScale = source.scale.coerceIn(0.8f, 1.1f)
        val base = when (source.kind) {
            HeroParticleKind.Mote, HeroParticleKind.AmberMote -> 3f
            HeroParticleKind.Glint -> 4.5f
            HeroParticleKind.ShortArc, HeroParticleKind.SteamCurl -> 10f
            else -> 8f
        }
        return base * geometry.density * clampedScale
    }

    /**
     * Skips the invalidate when the layer is already empty.
     */
    fun clear() {
        if (particleCount == 0) return
        particleCount = 0
        invalidate()
    }

    /**
     * Clips are applied in view-local coordinates before the translate. After the translate,
     * particles are drawn in scene coordinates. The face clip-out is applied only on the front
     * layer.
     */
    override fun onDraw(canvas: Canvas) {
        val saveCount = canvas.save()
        canvas.clipRect(fxClipRect)
        if (depth == HeroParticleDepth.Front) {
            canvas.clipOutRect(
                currentFaceBounds.left - fxOriginX,
                currentFaceBounds.top - fxOriginY,
                currentFaceBounds.right - fxOriginX,
                currentFaceBounds.bottom - fxOriginY,
            )
        }
        canvas.translate(-fxOriginX, -fxOriginY)
        for (index in 0 until particleCount) {
            drawParticle(canvas, particles[index])
        }
        canvas.restoreToCount(saveCount)
    }

    /**
     * Sets the shared paint's colour and alpha, rotates the canvas about the particle centre, and
     * then dispatches on kind. Kinds not listed draw nothing.
     */
    private fun drawParticle(canvas: Canvas, particle: DrawParticle) {
        paint.color = particle.color()
        // Alpha 1.0 is capped at 0.9, which gives 229; alpha 0.5 gives 127. The result never
        // exceeds 230.
        paint.alpha = (particle.alpha.coerceIn(0f, 0.9f) * 255f).toInt().coerceIn(0, 230)
        // Uses the same size rule as sourceExtentPx, applied to the pooled copy.
        val sizePx = particle.maxExtentPx.takeIf { !it.isInfinite() && !it.isNaN() && it > 0f }
            ?: (particle.baseSizePx(geometry.density) * particle.scale.coerceIn(0.8f, 1.1f))
        val saveCount = canvas.save()
        // Because the canvas itself is rotated, the glyph helpers pass a rotation of 0.
        canvas.rotate(particle.rotationDegrees, particle.x, particle.y)
        when (particle.kind) {
            HeroParticleKind.Mote, HeroParticleKind.AmberMote -> {
                canvas.drawCircle(particle.x, particle.y, sizePx * 0.5f, paint)
            }
            HeroParticleKind.Glint,
            HeroParticleKind.DiamondGlint,
            -> drawDiamondGlint(canvas, particle.x, particle.y, sizePx, particle)
            HeroParticleKind.TinyStar -> drawTinyStar(canvas, particle.x, particle.y, sizePx)
            HeroParticleKind.ShortArc -> drawShortArc(canvas, particle.x, particle.y, sizePx, steam = false)
            HeroParticleKind.SteamCurl -> drawShortArc(canvas, particle.x, particle.y, sizePx, steam = true)
            HeroParticleKind.RoundedChip -> drawGlyphParticle(
                canvas = canvas,
                particle = particle,
                path = HeroGlyphGeometry.roundedChip,
                width = sizePx * 1.0f,
                height = sizePx * 1.0f,
            )
            HeroParticleKind.WarmOrb, HeroParticleKind.AmberEmber ->
                drawOrbParticle(canvas, particle, sizePx)
            HeroParticleKind.FourPointStar,
            HeroParticleKind.MiniTwinkle,
            HeroParticleKind.OrbitStar,
            -> drawGlyphParticle(
                canvas = canvas,
                particle = particle,
                path = HeroGlyphGeometry.fourPointStar,
                width = sizePx * 1.0f,
                height = sizePx * 1.0f,
            )
            HeroParticleKind.Heart -> drawGlyphParticle(
                canvas = canvas,
                particle = particle,
                path = HeroGlyphGeometry.heart,
                width = sizePx * 0.74f,
                height = sizePx * 1.0f,
            )
            HeroParticleKind.BlushPetal -> drawGlyphParticle(
                canvas = canvas,
                particle = particle,
                path = HeroGlyphGeometry.blushPetal,
                width = sizePx * 0.62f,
                height = sizePx * 1.0f,
            )
            HeroParticleKind.AirBubble,
            HeroParticleKind.HollowOrb,
            -> drawOutlineOrbParticle(canvas, particle, sizePx)
            HeroParticleKind.SurpriseRay -> drawGlyphParticle(
                canvas = canvas,
                particle = particle,
                path = HeroGlyphGeometry.surpriseRay,
                width = sizePx * 1.0f,
                height = sizePx * 1.0f,
            )
            HeroParticleKind.SteamWisp -> drawGlyphParticle(
                canvas = canvas,
                particle = particle,
                path = HeroGlyphGeometry.steamWisp,
                width = sizePx * 1.0f,
                height = sizePx * 1.0f,
            )
            HeroParticleKind.FlusterDrop -> drawGlyphParticle(
                canvas = canvas,
                particle = particle,
                path = HeroGlyphGeometry.flusterDrop,
                width = sizePx * 0.58f,
                height = sizePx * 1.0f,
            )
            else -> Unit
        }
        canvas.restoreToCount(saveCount)
        // Restores full alpha so the next particle starts from a known paint state.
        paint.alpha = 255
    }

    /**
     * Falls back to a fixed warm colour when no particle is passed. The opacity comes from the
     * shared paint.
     */
    private fun drawDiamondGlint(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        sizePx: Float,
        particle: DrawParticle? = null,
    ) {
        glyphPaint.style = Paint.Style.FILL
        glyphPaint.color = particle?.colorArgb ?: Color.rgb(255, 232, 168)
        glyphPaint.alpha = paint.alpha
        HeroGlyphGeometry.draw(
            canvas = canvas,
            path = HeroGlyphGeometry.diamondGlint,
            centerX = centerX,
            centerY = centerY,
            width = sizePx,
            height = sizePx,
            rotationDegrees = 0f,
            paint = glyphPaint,
        )
        glyphPaint.alpha = 255
    }

    /**
     * Draws an optional glow ring, with a stroke of 2.2 times the line width at 12% alpha (paint
     * alpha 200 gives 24), and then a filled circle in the raw colorArgb.
     */
    private fun drawOrbParticle(canvas: Canvas, particle: DrawParticle, sizePx: Float) {
        if (particle.glowEnabled) {
            glyphGlowPaint.style = Paint.Style.STROKE
            glyphGlowPaint.color = particle.colorArgb
            glyphGlowPaint.strokeWidth = normalLineWidthPx(particle) * 2.2f
            glyphGlowPaint.alpha = (paint.alpha * 0.12f).toInt().coerceAtLeast(1)
            canvas.drawCircle(particle.x, particle.y, sizePx * 0.5f, glyphGlowPaint)
        }
        // Saved first because assigning a colour also overwrites the paint's alpha.
        val orbAlpha = paint.alpha
        paint.color = particle.colorArgb
        paint.alpha = orbAlpha
        canvas.drawCircle(particle.x, particle.y, sizePx * 0.5f, paint)
        glyphGlowPaint.alpha = 255
        glyphPaint.alpha = 255
    }

    /**
     * Both AirBubble and HollowOrb stroke the bubble outline. Only AirBubble, and only when
     * quality is not Low, adds a small bracket highlight: it sits up and left of centre at 18%
     * size and 82% alpha, rotated -22°. This extra pass matches the extra cost in
     * estimatedDrawCost.
     */
    private fun drawOutlineOrbParticle(canvas: Canvas, particle: DrawParticle, sizePx: Float) {
        glyphPaint.style = Paint.Style.STROKE
        glyphPaint.color = particle.colorArgb
        glyphPaint.strokeWidth = normalLineWidthPx(particle) * 0.8f
        glyphPaint.alpha = paint.alpha
        HeroGlyphGeometry.draw(
            canvas = canvas,
            path = HeroGlyphGeometry.airBubble,
            centerX = particle.x,
            centerY = particle.y,
            width = sizePx,
            height = sizePx,
            rotationDegrees = 0f,
            paint = glyphPaint,
        )
        if (particle.kind == HeroParticleKind.AirBubble && fxQuality != HeroQuality.Low) {
            glyphPaint.strokeWidth = normalLineWidthPx(particle) * 0.8f
            glyphPaint.alpha = (paint.alpha * 0.82f).toInt().coerceAtLeast(1)
            HeroGlyphGeometry.draw(
                canvas = canvas,
                path = HeroGlyphGeometry.bracket,
                centerX = particle.x - sizePx * 0.22f,
                centerY = particle.y - sizePx * 0.24f,
                width = sizePx * 0.18f,
                height = sizePx * 0.18f,
                rotationDegrees = -22f,
                paint = glyphPaint,
            )
        }
        glyphPaint.alpha = 255
    }

    /**
     * A finite, positive line width is used as is; otherwise it falls back to twice the density.
     * For example, density 2.75 gives 5.5.
     */
    private fun normalLineWidthPx(particle: DrawParticle): Float {
        return particle.lineWidthPx.takeIf { !it.isInfinite() && !it.isNaN() && it > 0f }
            ?: (geometry.density * 2f)
    }

    /**
     * Draws up to three passes: a glow stroke when enabled, a warm edge stroke at 32% alpha, and
     * then the body. SteamWisp skips the edge and draws its body as a stroke; every other kind
     * fills the body.
     */
    private fun drawGlyphParticle(
        canvas: Canvas,
        particle: DrawParticle,
        path: Path,
        width: Float,
        height: Float,
    ) {
        if (particle.glowEnabled) {
            glyphGlowPaint.style = Paint.Style.STROKE
            glyphGlowPaint.color = particle.colorArgb
            glyphGlowPaint.strokeWidth = normalLineWidthPx(particle) * 2.2f
            glyphGlowPaint.alpha = (paint.alpha * 0.12f).toInt().coerceAtLeast(1)
            HeroGlyphGeometry.draw(
                canvas = canvas,
                path = path,
                centerX = particle.x,
                centerY = particle.y,
                width = width,
                height = height,
                rotationDegrees = 0f,
                paint = glyphGlowPaint,
            )
        }
        val steamWisp = particle.kind == HeroParticleKind.SteamWisp
        if (!steamWisp) {
            glyphPaint.style = Paint.Style.STROKE
            glyphPaint.color = HeroFxColors.warmEdge
            // The edge width has a floor of 0.75 × density, so zero or negative widths still draw
            // a visible outline.
            glyphPaint.strokeWidth = particle.edgeWidthPx.coerceAtLeast(geometry.density * 0.75f)
            glyphPaint.alpha = (paint.alpha * 0.32f).toInt().coerceAtLeast(1)
            HeroGlyphGeometry.draw(
                canvas = canvas,
                path = path,
                centerX = particle.x,
                centerY = particle.y,
                width = width,
                height = height,
                rotationDegrees = 0f,
                paint = glyphPaint,
            )
        }
        glyphPaint.style = if (steamWisp) Paint.Style.STROKE else Paint.Style.FILL
        glyphPaint.color = particle.colorArgb
        glyphPaint.strokeWidth = if (steamWisp) {
            normalLineWidthPx(particle)
        } else {
            particle.edgeWidthPx.coerceAtLeast(geometry.density * 0.75f)
        }
        glyphPaint.alpha = paint.alpha
        HeroGlyphGeometry.draw(
            canvas = canvas,
            path = path,
            centerX = particle.x,
            centerY = particle.y,
            width = width,
            height = height,
            rotationDegrees = 0f,
            paint = glyphPaint,
        )
        glyphGlowPaint.alpha = 255
        glyphPaint.alpha = 255
    }

    /**
     * Example: a sizePx of 30 gives a 32-pixel destination square, extending 16 pixels on each
     * side. The paint's alpha applies, but the star's colour is baked into the bitmap.
     */
    private fun drawTinyStar(canvas: Canvas, centerX: Float, centerY: Float, sizePx: Float) {
        // 位图 64px 中星形占 60px
        val renderedSizePx = sizePx * 64f / 60f
        val half = renderedSizePx * 0.5f
        tinyStarDestinationRect.set(centerX - half, centerY - half, centerX + half, centerY + half)
        canvas.drawBitmap(tinyStarBitmap, null, tinyStarDestinationRect, paint)
    }

    /**
     * The angle steps by 2π/8 starting at -π/2, so vertex 0 is at (0, -1), which is the top when y
     * points down. The four outer vertices make a four-pointed star.
     */
    private fun createNormalizedTinyStarPath(): Path {
        val path = Path()
        // 8 个顶点内外半径交替，从正上方开始，落在单位圆内
        for (index in 0 until 8) {
            val radius = if (index % 2 == 0) 1f else 0.45f
            val angle = (index * 6.2831855f / 8f + -1.5707964f).toDouble()
            val x = cos(angle).toFloat() * radius
            val y = sin(angle).toFloat() * radius
            if (index == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        path.close()
        return path
    }

    private fun createTinyStarBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        val bitmapCanvas = Canvas(bitmap)
        val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(255, 208, 92)
            style = Paint.Style.FILL
        }
        // Mapping the unit circle to a radius of 30 around the bitmap centre makes the star span
        // pixels 2 to 62, which is the 60 px that drawTinyStar corrects for.
        bitmapCanvas.translate(32f, 32f)
        bitmapCanvas.scale(30f, 30f)
        bitmapCanvas.drawPath(tinyStarPath, starPaint)
        return bitmap
    }

    /**
     * Example: a sizePx of 15 gives a destination square of 32 px, so the 30 px-wide arc box is
     * drawn 15 px wide.
     */
    private fun drawShortArc(canvas: Canvas, centerX: Float, centerY: Float, sizePx: Float, steam: Boolean) {
        val bitmap = if (steam) steamCurlBitmap else shortArcBitmap
        // 位图 64px 中弧线外框宽 30px
        val renderedSizePx = sizePx * 64f / 30f
        val half = renderedSizePx * 0.5f
        arcDestinationRect.set(centerX - half, centerY - half, centerX + half, centerY + half)
        canvas.drawBitmap(bitmap, null, arcDestinationRect, paint)
    }

    /**
     * The oval spans x 17 to 47 and y 8 to 56. The steam curl sweeps 205° starting at 205°; the
     * short arc sweeps 115° starting at 210°. The 4.2 px stroke is in bitmap pixels and scales
     * with the destination square.
     */
    private fun createArcBitmap(steam: Boolean): Bitmap {
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        val bitmapCanvas = Canvas(bitmap)
        val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (steam) Color.rgb(214, 161, 94) else Color.rgb(255, 208, 92)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = 4.2f
        }
        bitmapCanvas.drawArc(
            RectF(17f, 8f, 47f, 56f),
            if (steam) 205f else 210f,
            if (steam) 205f else 115f,
            false,
            arcPaint,
        )
        return bitmap
    }

    /**
     * Mutable snapshot of one particle, reused across frames to avoid allocation.
     */
    private class DrawParticle {
        var kind = HeroParticleKind.Mote
        var x = 0f
        var y = 0f
        var alpha = 0f
        var scale = 1f
        var rotationDegrees = 0f
        var instanceId = 0L
        var candidateId = 0
        var maxExtentPx = 0f
        var colorArgb = HeroFxColors.gold
        var edgeWidthPx = 0f
        var lineWidthPx = 0f
        var glowEnabled = false

        fun copyFrom(source: HeroParticleFrame) {
            kind = source.kind
            x = source.x
            y = source.y
            alpha = source.alpha
            scale = source.scale
            rotationDegrees = source.rotationDegrees
            instanceId = source.instanceId
            candidateId = source.candidateId
            maxExtentPx = source.maxExtentPx
            colorArgb = source.colorArgb
            edgeWidthPx = source.edgeWidthPx
            lineWidthPx = source.lineWidthPx
            glowEnabled = source.glowEnabled
        }

        /**
         * AmberMote and SteamCurl swap the default gold for a fixed amber. Only the shared paint
         * uses this value; the glyph and orb helpers read colorArgb directly.
         */
        fun color(): Int = when (kind) {
            HeroParticleKind.AmberMote, HeroParticleKind.SteamCurl -> if (colorArgb == HeroFxColors.gold) {
                Color.rgb(214, 161, 94)
            } else {
                colorArgb
            }
            else -> colorArgb
        }

        /**
         * Must stay in step with the size table in sourceExtentPx.
         */
        fun baseSizePx(density: Float): Float = when (kind) {
            HeroParticleKind.Mote, HeroParticleKind.AmberMote -> density * 3f
            HeroParticleKind.Glint -> density * 4.5f
            HeroParticleKind.ShortArc, HeroParticleKind.SteamCurl -> density * 10f
            else -> density * 8f
        }

        fun maxSizePx(density: Float): Float = baseSizePx(density)

        companion object {
            // Counts draw passes, capped at 3. Most glyph kinds start at 2, and glow adds 1. An
            // AirBubble adds 1 for its bracket when quality is not Low; at Low quality it costs 1
            // even with glow. For example, a Heart with glow costs 3, and a Mote without glow
            // costs 1.
            fun estimatedDrawCost(source: HeroParticleFrame, quality: HeroQuality): Int {
                if (source.kind == HeroParticleKind.AirBubble && quality == HeroQuality.Low) return 1
                var cost = if (
                    source.kind == HeroParticleKind.RoundedChip ||
                    source.kind == HeroParticleKind.FourPointStar ||
                    source.kind == HeroParticleKind.MiniTwinkle ||
                    source.kind == HeroParticleKind.OrbitStar ||
                    source.kind == HeroParticleKind.Heart ||
                    source.kind == HeroParticleKind.BlushPetal ||
                    source.kind == HeroParticleKind.SurpriseRay ||
                    source.kind == HeroParticleKind.FlusterDrop
                ) 2 else 1
                if (source.glowEnabled) cost++
                if (source.kind == HeroParticleKind.AirBubble && quality != HeroQuality.Low) cost++
                return cost.coerceAtMost(3)
            }
        }
    }
}
