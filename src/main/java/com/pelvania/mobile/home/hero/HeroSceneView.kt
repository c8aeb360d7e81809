/*
 * Hosts the hero animation as a stack of child views and routes geometry and per-frame data to
 * them. Children are added back to front, so the full-size fallback sits above the rear effect
 * layers and below the avatar, and the front effect layers are drawn last. configureGeometry
 * resolves and caches the geometry, positions the avatar and the five effect layers, and stores
 * the density that each later submitFrame passes to the avatar. The five effect layers share one
 * draw budget, which each HeroV3 frame resets.
 */
package com.pelvania.mobile.home.hero

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Trace
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlin.math.ceil
import kotlin.math.floor

class HeroSceneView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * Setting this also sets the same callback on the avatar view, the only child that receives
     * it, so release() clears both by assigning null.
     */
    var onClosedFrameDrawn: ((submissionIndex: Long, renderedAtElapsedRealtimeNanos: Long) -> Unit)? = null
        set(value) {
            field = value
            avatarView.onClosedFrameDrawn = value
        }

    private val atmosphereView = HeroAtmosphereView(context)
    private val backAccentsView = HeroAccentView(context, HeroParticleDepth.Back)
    private val backParticlesView = HeroParticlesView(context, HeroParticleDepth.Back)
    private val fallbackView = HeroStaticFallbackView(context)
    private val avatarView = HeroAvatarView(context)
    private val frontAccentsView = HeroAccentView(context, HeroParticleDepth.Front)
    private val frontParticlesView = HeroParticlesView(context, HeroParticleDepth.Front)
    /**
     * These layout params are kept as fields and changed in place, so configureGeometry can
     * compare them with the new values and skip reassigning any that have not changed.
     */
    private val atmosphereLayoutParams = LayoutParams(0, 0)
    private val backAccentsLayoutParams = LayoutParams(0, 0)
    private val backParticlesLayoutParams = LayoutParams(0, 0)
    private val frontAccentsLayoutParams = LayoutParams(0, 0)
    private val frontParticlesLayoutParams = LayoutParams(0, 0)
    private val avatarLayoutParams = LayoutParams(0, 0)
    /**
     * All five effect layers share this one budget, so they draw against a common per-frame
     * allowance rather than one each; submitFrame resets it from the frame's fxQuality.
     */
    private val drawBudget = HeroFxDrawBudgetState()

    private var resolvedGeometry = HeroRendererGeometry.Resolved.Empty

    init {
        // Neither children nor padding are clipped, so effects can extend past their own bounds;
        // the scene also stays out of touch, focus and accessibility.
        clipChildren = false
        clipToPadding = false
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // The order of addView is the draw order: atmosphere and back layers first, then the
        // fallback, then the avatar, with the front layers on top.
        addView(atmosphereView, atmosphereLayoutParams)
        addView(backAccentsView, backAccentsLayoutParams)
        addView(backParticlesView, backParticlesLayoutParams)
        addView(fallbackView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(avatarView, avatarLayoutParams)
        addView(frontAccentsView, frontAccentsLayoutParams)
        addView(frontParticlesView, frontParticlesLayoutParams)
        atmosphereView.setDrawBudget(drawBudget)
        backAccentsView.setDrawBudget(drawBudget)
        backParticlesView.setDrawBudget(drawBudget)
        frontAccentsView.setDrawBudget(drawBudget)
        frontParticlesView.setDrawBudget(drawBudget)
    }

    fun bindAssets(
        shellBitmap: Bitmap?,
        idleFaceBitmap: Bitmap?,
        classicAtlasBitmap: HeroClassicExpressionBitmapCache?
    ) {
        avatarView.bindAssets(shellBitmap, idleFaceBitmap, classicAtlasBitmap)
    }

    fun configureGeometry(geometry: HeroSceneGeometry): HeroRendererGeometry.Resolved {
        // If the geometry has the same epoch as the cached result, the cached result is returned
        // and layout is left alone; the non-null sourceGeometry check means the initial Empty
        // value never matches.
        if (
            resolvedGeometry.sourceGeometry != null &&
            resolvedGeometry.geometryEpoch == geometry.geometryEpoch
        ) {
            return resolvedGeometry
        }
        val resolved = HeroRendererGeometry.resolve(geometry)
        resolvedGeometry = resolved
        // Float edges are truncated to whole pixels and negative sizes are clamped to zero. The
        // avatar is laid out and resized again only when one of the four values has changed,
        // because assigning layoutParams requests a new layout.
        val figureLeft = resolved.figureRect.left.toInt()
        val figureTop = resolved.figureRect.top.toInt()
        val figureWidth = resolved.figureRect.width.toInt().coerceAtLeast(0)
        val figureHeight = resolved.figureRect.height.toInt().coerceAtLeast(0)
        if (
            avatarLayoutParams.width != figureWidth ||
            avatarLayoutParams.height != figureHeight ||
            avatarLayoutParams.leftMargin != figureLeft ||
            avatarLayoutParams.topMargin != figureTop
        ) {
            avatarLayoutParams.width = figureWidth
            avatarLayoutParams.height = figureHeight
            avatarLayoutParams.leftMargin = figureLeft
            avatarLayoutParams.topMargin = figureTop
            avatarView.layoutParams = avatarLayoutParams
            avatarView.configureFigureSize(
                outputWidthPx = figureWidth,
                outputHeightPx = figureHeight
            )
        }
        // All five effect layers get the same integer viewport, and then each one receives the
        // full resolved geometry to draw in.
        val fxViewport = resolved.boundedFxViewportLayout()
        configureFxViewLayout(atmosphereView, atmosphereLayoutParams, fxViewport)
        configureFxViewLayout(backAccentsView, backAccentsLayoutParams, fxViewport)
        configureFxViewLayout(backParticlesView, backParticlesLayoutParams, fxViewport)
        configureFxViewLayout(frontAccentsView, frontAccentsLayoutParams, fxViewport)
        configureFxViewLayout(frontParticlesView, frontParticlesLayoutParams, fxViewport)
        atmosphereView.configureGeometry(resolved)
        backAccentsView.configureGeometry(resolved)
        backParticlesView.configureGeometry(resolved)
        frontAccentsView.configureGeometry(resolved)
        frontParticlesView.configureGeometry(resolved)
        fallbackView.configureGeometry(resolved)
        return resolved
    }

    fun setFallbackVisible(visible: Boolean) {
        fallbackView.setVisible(visible)
    }

    /**
     * Child drawing is wrapped in a trace section, and the finally block keeps begin and end
     * paired even if a child throws.
     */
    override fun dispatchDraw(canvas: Canvas) {
        Trace.beginSection("HeroV3.sceneDraw")
        try {
            super.dispatchDraw(canvas)
        } finally {
            Trace.endSection()
        }
    }

    fun submitFrame(frame: MutableHeroFrame) {
        // The avatar gets every frame whatever the render mode. The effect layers draw only in
        // HeroV3 and are cleared otherwise, so switching modes leaves no old effects on screen.
        avatarView.submitFrame(frame, resolvedGeometry.density)
        if (frame.renderMode == HeroRenderMode.HeroV3) {
            drawBudget.reset(frame.fxQuality)
            atmosphereView.submitFrame(frame)
            backAccentsView.submitFrame(frame)
            backParticlesView.submitFrame(frame)
            frontAccentsView.submitFrame(frame)
            frontParticlesView.submitFrame(frame)
        } else {
            atmosphereView.clear()
            backAccentsView.clear()
            backParticlesView.clear()
            frontParticlesView.clear()
            frontAccentsView.clear()
        }
    }

    /**
     * The cached geometry is kept, so a later configureGeometry with the same epoch returns it
     * without laying anything out again.
     */
    fun release() {
        onClosedFrameDrawn = null
        avatarView.release()
        fallbackView.setVisible(false)
        atmosphereView.clear()
        backAccentsView.clear()
        backParticlesView.clear()
        frontAccentsView.clear()
        frontParticlesView.clear()
    }

    /**
     * This uses the same rule as the avatar: layoutParams is reassigned, and layout requested,
     * only when the size or offset differs.
     */
    private fun configureFxViewLayout(
        view: View,
        layoutParams: LayoutParams,
        viewport: HeroFxViewportLayout
    ) {
        if (
            layoutParams.width == viewport.width &&
            layoutParams.height == viewport.height &&
            layoutParams.leftMargin == viewport.left &&
            layoutParams.topMargin == viewport.top
        ) {
            return
        }
        layoutParams.width = viewport.width
        layoutParams.height = viewport.height
        layoutParams.leftMargin = viewport.left
        layoutParams.topMargin = viewport.top
        view.layoutParams = layoutParams
    }
}

/**
 * Finds the overlap of two rectangles by taking the inner edge on each side. For 0..10 and 20..30
 * horizontally, this gives left 20 and right 10, which normalized collapses to an empty rect at
 * left 20.
 */
internal fun HeroRect.intersect(other: HeroRect): HeroRect {
    return HeroRect(
        left = maxOf(left, other.left),
        top = maxOf(top, other.top),
        right = minOf(right, other.right),
        bottom = minOf(bottom, other.bottom)
    ).normalized()
}

/**
 * An inverted rectangle becomes zero-width and zero-height at its own left and top, so callers
 * never see a negative size.
 */
private fun HeroRect.normalized(): HeroRect {
    return if (right >= left && bottom >= top) {
        this
    } else {
        HeroRect(left = left, top = top, right = left, bottom = top)
    }
}

/**
 * Edges are inclusive, so a point exactly on the right or bottom edge counts as inside.
 */
internal fun HeroRect.contains(x: Float, y: Float): Boolean {
    return x >= left && x <= right && y >= top && y <= bottom
}

/**
 * Rounds outward, using floor for left and top and ceil for right and bottom, so the integer
 * viewport fully covers the fractional one. For left 10.4 and right 50.2, this gives left 10,
 * right 51 and width 41. The origin is the rounded top-left corner as floats.
 */
internal fun HeroRendererGeometry.Resolved.boundedFxViewportLayout(): HeroFxViewportLayout {
    val left = floor(fxViewport.left).toInt()
    val top = floor(fxViewport.top).toInt()
    val right = ceil(fxViewport.right).toInt()
    val bottom = ceil(fxViewport.bottom).toInt()
    return HeroFxViewportLayout(
        left = left,
        top = top,
        width = (right - left).coerceAtLeast(0),
        height = (bottom - top).coerceAtLeast(0),
        originX = left.toFloat(),
        originY = top.toFloat()
    )
}
