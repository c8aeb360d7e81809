package com.pelvania.mobile.home.hero

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.widget.FrameLayout
import kotlin.math.roundToInt

/**
 * The peak colour sits at the centre, a dimmer ring at 58% of the radius, and full transparency at
 * the edge.
 */
private val GlowStops = floatArrayOf(0f, 0.58f, 1f)

/**
 * Accent 的 [HeroAccentFrame.geometryEpoch] 须与 [HeroRendererGeometry.Resolved.geometryEpoch] 一致才算匹配；
 * 任一方 epoch 为 0 时放行。
 */
internal fun HeroAccentFrame.geometryEpochMatches(geometry: HeroRendererGeometry.Resolved): Boolean {
    if (geometry.geometryEpoch == 0L || geometryEpoch == 0L) return true
    return geometryEpoch == geometry.geometryEpoch
}

/**
 * Draws the atmosphere glows of the latest frame as soft radial ovals. Centers arrive in scene
 * pixels and are shifted by the fx viewport origin this view is laid out at.
 */
internal class HeroAtmosphereView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * There are only two reusable slots, so at most two glows are kept per frame.
     */
    private val glows = Array(2) { HeroAtmosphereFrame() }
    private var count = 0
    /**
     * When this is null, every glow that passes the other checks is kept.
     */
    private var drawBudget: HeroFxDrawBudgetState? = null
    private var geometryEpoch = 0L
    private var originX = 0f
    private var originY = 0f

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun setDrawBudget(budget: HeroFxDrawBudgetState?) {
        drawBudget = budget
    }

    fun configureGeometry(resolved: HeroRendererGeometry.Resolved) {
        geometryEpoch = resolved.geometryEpoch
        // onDraw subtracts this origin to turn scene pixels into this view's own coordinates.
        val layout = resolved.boundedFxViewportLayout()
        originX = layout.originX
        originY = layout.originY
        invalidate()
    }

    fun submitFrame(frame: MutableHeroFrame) {
        val output = frame.atmospheres
        count = 0
        // The source count is clamped to its array size, so a count larger than the array never
        // indexes past it.
        repeat(output.count.coerceIn(0, output.glows.size)) { index ->
            val glow = output.glows[index]
            // Inactive, fully transparent or zero-width glows are skipped. The zero-width check
            // also keeps the height/width scale in onDraw from dividing by zero.
            if (count >= glows.size || !glow.active || glow.alpha <= 0f || glow.widthPx <= 0f) return@repeat
            // Same rule as the accents: a zero epoch on either side matches.
            if (geometryEpoch != 0L && glow.geometryEpoch != 0L && glow.geometryEpoch != geometryEpoch) return@repeat
            // Budget is reserved only after the cheaper checks pass, and a refusal skips just this
            // glow. A null budget compares as not false, so the glow is kept.
            if (drawBudget?.tryReserve(1) == false) return@repeat
            // The values are copied into this view's own slot, so later changes to the frame do
            // not show until the next submit.
            glows[count].also { copy ->
                copy.active = true
                copy.centerX = glow.centerX
                copy.centerY = glow.centerY
                copy.widthPx = glow.widthPx
                copy.heightPx = glow.heightPx
                copy.alpha = glow.alpha
                copy.colorArgb = glow.colorArgb
            }
            count++
        }
        invalidate()
    }

    fun clear() {
        // Skipping when the view is already empty avoids a needless redraw.
        if (count == 0) return
        count = 0
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        for (index in 0 until count) {
            val glow = glows[index]
            val centerX = glow.centerX - originX
            val centerY = glow.centerY - originY
            val radius = glow.widthPx * 0.5f
            // For example, alpha 0.5 gives a peak alpha of 127 and a middle alpha of 45, with the
            // RGB taken from colorArgb.
            val peak = ((glow.alpha.coerceIn(0f, 1f) * 255f).toInt() shl 24) or (glow.colorArgb and 0xFFFFFF)
            val middle = ((glow.alpha.coerceIn(0f, 1f) * 90f).toInt() shl 24) or (glow.colorArgb and 0xFFFFFF)
            paint.shader = RadialGradient(
                centerX, centerY, radius,
                intArrayOf(peak, middle, glow.colorArgb and 0xFFFFFF),
                GlowStops,
                Shader.TileMode.CLAMP,
            )
            val saved = canvas.save()
            // A circle of diameter widthPx is squashed into an oval of height heightPx; width 200
            // and height 100 give a y scale of 0.5.
            canvas.scale(1f, glow.heightPx / glow.widthPx, centerX, centerY)
            canvas.drawCircle(centerX, centerY, radius, paint)
            // The restore keeps this glow's scale from carrying over to the next one.
            canvas.restoreToCount(saved)
        }
    }
}

/**
 * Shown while the hero's bitmaps are not ready: a plain cream disc in the figure rect with the
 * dark face screen on it.
 */
internal class HeroStaticFallbackView(context: Context) : View(context) {
    private val shellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF3E6D3.toInt() }
    private val screenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2B2B33.toInt() }
    private var figure = HeroRect(0f, 0f, 0f, 0f)
    private var screen = HeroRect(0f, 0f, 0f, 0f)

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // The view stays hidden until setVisible(true) is called.
        visibility = GONE
    }

    fun configureGeometry(resolved: HeroRendererGeometry.Resolved) {
        figure = resolved.figureRect
        screen = resolved.blackScreenRect
        invalidate()
    }

    fun setVisible(visible: Boolean) {
        visibility = if (visible) VISIBLE else GONE
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until configureGeometry supplies a figure rect with a size.
        if (figure.width <= 0f || figure.height <= 0f) return
        canvas.drawOval(figure.left, figure.top, figure.right, figure.bottom, shellPaint)
        // The corner radius is 30% of the screen height, so a 40 px high screen gets 12 px
        // corners.
        val corner = screen.height * 0.3f
        canvas.drawRoundRect(screen.left, screen.top, screen.right, screen.bottom, corner, corner, screenPaint)
    }
}

/**
 * The figure itself: the shell bitmap filling the view and the animated face laid over the shell's
 * face rect. The body transform of each frame moves, turns and scales the whole view.
 */
internal class HeroAvatarView(context: Context) : FrameLayout(context) {
    private val faceView = HeroFaceView(context)
    /**
     * This single params object is changed in place by configureFigureSize and assigned again.
     */
    private val faceLayoutParams = LayoutParams(0, 0)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shellDestination = RectF()
    private var shellBitmap: Bitmap? = null

    /**
     * The callback is stored only on the face view; this property just forwards to it.
     */
    var onClosedFrameDrawn: ((Long, Long) -> Unit)?
        get() = faceView.onClosedFrameDrawn
        set(value) {
            faceView.onClosedFrameDrawn = value
        }

    init {
        // FrameLayout skips its own drawing by default, and the shell bitmap needs onDraw to run.
        setWillNotDraw(false)
        clipChildren = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(faceView, faceLayoutParams)
    }

    fun bindAssets(shell: Bitmap?, idleFace: Bitmap?, classicAtlas: HeroClassicExpressionBitmapCache?) {
        shellBitmap = shell
        faceView.bindIdleFace(idleFace)
        faceView.bindClassicAtlas(classicAtlas)
        invalidate()
    }

    fun configureFigureSize(outputWidthPx: Int, outputHeightPx: Int) {
        val rig = HeroFaceRig.default
        // Rig rects are in source shell pixels and are scaled to the output size; a 512 px source
        // drawn at 256 px gives 0.5, so a 200 px face width becomes 100 px.
        val scaleX = outputWidthPx / rig.sourceShellSizePx.toFloat()
        val scaleY = outputHeightPx / rig.sourceShellSizePx.toFloat()
        val face = rig.faceInShellRect
        faceLayoutParams.width = (face.width * scaleX).roundToInt()
        faceLayoutParams.height = (face.height * scaleY).roundToInt()
        faceLayoutParams.leftMargin = (face.left * scaleX).roundToInt()
        faceLayoutParams.topMargin = (face.top * scaleY).roundToInt()
        // Setting layoutParams again makes the changed size and margins take effect in layout.
        faceView.layoutParams = faceLayoutParams
        shellDestination.set(0f, 0f, outputWidthPx.toFloat(), outputHeightPx.toFloat())
        invalidate()
    }

    fun submitFrame(frame: MutableHeroFrame, density: Float) {
        val body = frame.body
        // Body offsets are in dp and are turned into pixels here. Rotation and scale act around
        // the view's pivot.
        translationX = body.translationXDp * density
        translationY = body.translationYDp * density
        rotation = body.rotationDegrees
        scaleX = body.scaleX
        scaleY = body.scaleY
        faceView.submitFrame(frame)
    }

    /**
     * The shell reference is only dropped here; the bitmap itself is not recycled.
     */
    fun release() {
        shellBitmap = null
        faceView.release()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The bitmap is stretched into the destination from configureFigureSize, which stays empty
        // until that call.
        shellBitmap?.let { canvas.drawBitmap(it, null, shellDestination, bitmapPaint) }
    }
}
