package com.pelvania.mobile.home.hero

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

internal fun heroVisibleEyeAperture(
    baseAperture: Float,
    blinkClosure: Float,
): Float {
    // Both inputs are clamped first, so out-of-range values cannot widen the eye; base 0.8 with
    // closure 0.25 gives 0.6.
    return (baseAperture.coerceIn(0f, 1f) * (1f - blinkClosure.coerceIn(0f, 1f)))
        .coerceIn(0f, 1f)
}

internal fun heroClassicBlinkClipEdgePx(
    featureEdgePx: Float,
    seamPx: Float,
    blinkClosure: Float,
): Float {
    val closure = blinkClosure.coerceIn(0f, 1f)
    // Moves from the feature edge at closure 0 to the seam at closure 1; edge 10, seam 20, closure
    // 0.5 gives 15.
    return featureEdgePx + ((seamPx - featureEdgePx) * closure)
}

internal fun heroShouldDrawNeutralMouthCrop(
    mouthMode: HeroMouthMode,
    mouthModeProgress: Float,
    mouthOpenGain: Float,
    mouthWidthScale: Float,
    smileSag: Float,
    annoyanceGain: Float,
): Boolean {
    // Only a settled Normal mouth that is fully closed and otherwise neutral qualifies; every
    // check uses a 0.001 tolerance.
    return mouthMode == HeroMouthMode.Normal &&
        HeroMotionMath.nearlyEqual(mouthModeProgress, 1f, tolerance = 0.001f) &&
        HeroMotionMath.nearlyEqual(mouthOpenGain, 0f, tolerance = 0.001f) &&
        heroShouldDrawNeutralMouthBase(
            mouthWidthScale = mouthWidthScale,
            smileSag = smileSag,
            annoyanceGain = annoyanceGain,
        )
}

internal fun heroShouldDrawNeutralMouthBase(
    mouthWidthScale: Float,
    smileSag: Float,
    annoyanceGain: Float,
): Boolean {
    return HeroMotionMath.nearlyEqual(mouthWidthScale, 1f, tolerance = 0.001f) &&
        HeroMotionMath.nearlyEqual(smileSag, 0f, tolerance = 0.001f) &&
        HeroMotionMath.nearlyEqual(annoyanceGain, 0f, tolerance = 0.001f)
}

internal fun heroGazeOffsetPx(
    gazeUnits: Float,
    featureSizePx: Int,
    scale: Float,
): Float {
    // Linear in gaze; 0.5 units on a 40 px feature at scale 1 gives 20 px.
    return gazeUnits * featureSizePx * scale
}

/*
 * Draws an animated face in a view by layering per-frame feature changes over a static idle
 * bitmap. Callers bind the idle bitmap and optional classic-expression atlas caches, then push
 * each animation frame through submitFrame. submitFrame warms the caches and copies the frame's
 * face, gaze and classic state into local mutable copies, invalidating only when something
 * changed. onDraw picks one path per frame: the unchanged idle face, a classic atlas frame, the
 * vector rich expression with glow layers, or per-feature natural or dizzy eyes plus a mode-driven
 * mouth. Atlas caches are reference counted: the view retains each one it accepts, releases it
 * once it leaves both the requested and active slots, and release() drops everything.
 */
class HeroFaceView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : View(context, attrs) {

  /**
   * The idle face. onDraw draws nothing while it is null, and its identity decides whether
   * bindIdleFace does any work.
   */
  private var neutralFaceBitmap: Bitmap? = null
  /**
   * Crop of the idle bitmap's mouth area, used as the texture for the warped mouth mesh; null
   * whenever no idle bitmap is bound.
   */
  private var calibratedMouthBitmap: Bitmap? = null
  /**
   * Atlas the view currently draws from. It is replaced only while no classic expression is on
   * screen, so a playing expression keeps its atlas.
   */
  private var classicAtlasBitmap: HeroClassicExpressionBitmapCache? = null
  /**
   * Newest atlas passed to bindClassicAtlas. It may be the same object as the active one, and it
   * becomes active when the classic expression ends or when none is active yet.
   */
  private var requestedClassicAtlasBitmap: HeroClassicExpressionBitmapCache? = null
  /**
   * These two hold the cache objects that the last frame requests went to, so replacing either
   * cache forces reserve, prepare and window requests again even if variant and slot are
   * unchanged.
   */
  private var lastPreparedClassicActiveCache: HeroClassicExpressionBitmapCache? = null
  private var lastPreparedClassicRequestedCache: HeroClassicExpressionBitmapCache? = null
  /**
   * Last atlas frame actually drawn, with its cache and slot. It is reused when the current slot's
   * frame is not yet published; slot -1 means none.
   */
  private var lastAuthoredClassicCache: HeroClassicExpressionBitmapCache? = null
  private var lastAuthoredClassicBitmap: Bitmap? = null
  private var lastAuthoredClassicSlot: Int = -1
  /**
   * Shared by every bitmap draw; methods that fade a bitmap set its alpha and put it back to 255
   * afterwards.
   */
  private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
  private val featurePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = FaceWarmColor
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }
  private val richPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = RichCoreColor
    style = Paint.Style.FILL
    isDither = true
  }
  private val richNearGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = RichCoreColor
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
    alpha = RichNearGlowAlpha
  }
  private val richOuterGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = RichCoreColor
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
    alpha = RichOuterGlowAlpha
  }
  private val richFarGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = RichCoreColor
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
    alpha = RichFarGlowAlpha
  }
  private val sourceRect = Rect()
  private val leftEyeRect = RectF()
  private val rightEyeRect = RectF()
  private val mouthRect = RectF()
  private val neutralMouthApertureRect = RectF()
  /**
   * Scratch rect reused by eye clipping, the oval mouth and fullBounds, so its contents are only
   * valid until the next of those calls.
   */
  private val visibleEyeRect = RectF()
  private val screenClipRect = RectF()
  private val classicFeatureRect = RectF()
  private val classicFrameRect = RectF()
  private val richFeatureRect = RectF()
  private val richEyeBounds = RectF()
  private val richMouthClipRect = RectF()
  private val mouthPath = Path()
  private val spiralPath = Path()
  private val richLeftEyePath = Path()
  private val richRightEyePath = Path()
  private val richMouthPath = Path()
  private val richLeftCheekPath = Path()
  private val richRightCheekPath = Path()
  /**
   * Sized SpiralSteps + 1 so that indices 0..24 fit.
   */
  private val spiralUnitX = FloatArray(25)
  private val spiralUnitY = FloatArray(25)
  /**
   * Local copies of the last applied frame; submitFrame writes them and every draw method reads
   * them.
   */
  private val face = MutableHeroFace()
  private val gaze = MutableHeroGaze()
  private val classicExpression = MutableHeroClassicExpression()
  private val mouthMesh = HeroMouthMesh()
  private var leftEyeRegion = HeroBitmapRegion(0, 0, 0, 0)
  private var rightEyeRegion = HeroBitmapRegion(0, 0, 0, 0)
  private var mouthRegion = HeroBitmapRegion(0, 0, 0, 0)
  /**
   * Starts true, so the idle face is drawn unchanged until a HeroV3 frame arrives.
   */
  private var drawStaticNeutral = true
  /**
   * Session and blink token of the latest frame; a token of 0 means no closed-eye draw is
   * reported.
   */
  private var submittedSessionEpoch: Long = 0
  private var submittedBlinkDrawToken: Long = 0

  /**
   * Called from onDraw with the session epoch and blink token after a dynamic frame with eyes at
   * least 0.999 closed is drawn. Nothing stops repeats, so it fires on every such redraw.
   */
  var onClosedFrameDrawn: ((Long, Long) -> Unit)? = null

  /**
   * Takes no clicks or focus and is hidden from accessibility. Clearing the will-not-draw flag
   * makes onDraw run, and the spiral's unit points are computed once here.
   */
  init {
    isClickable = false
    isFocusable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    setWillNotDraw(false)
    buildStaticSpiral()
  }

  /**
   * Binding the same bitmap again does nothing. A new bitmap refreshes the feature regions and
   * crops a 55×38 mouth texture at (140, 161); Bitmap.createBitmap throws unless the bitmap is at
   * least 195×199.
   */
  fun bindIdleFace(bitmap: Bitmap?) {
    if (neutralFaceBitmap !== bitmap) {
      neutralFaceBitmap = bitmap
      updateFeatureRegions()
      calibratedMouthBitmap = bitmap?.let { source ->
        Bitmap.createBitmap(source, 140, 161, 55, 38)
      }
      invalidate()
    }
  }

  /**
   * Makes the new atlas the requested one. The old requested cache, unless it is also the active
   * one, loses its callback and pinned frame and is released. The active slot is swapped now only
   * when no classic expression is playing; otherwise submitFrame swaps it once the expression
   * ends.
   */
  fun bindClassicAtlas(atlas: HeroClassicExpressionBitmapCache?) {
    val previousRequested = requestedClassicAtlasBitmap
    // A cache not already in either slot is retained first, and if retain() fails the call is
    // ignored and the old state stays. The identity checks keep a cache that is bound again from
    // being retained twice.
    if (atlas != null && atlas !== previousRequested && atlas !== classicAtlasBitmap && !atlas.retain()) {
      return
    }
    requestedClassicAtlasBitmap = atlas
    // The callback schedules a redraw when the cache publishes a frame.
    atlas?.setFramePublishedCallback(framePublishedCallback)
    if (previousRequested !== atlas && previousRequested !== classicAtlasBitmap) {
      previousRequested?.setFramePublishedCallback(null)
      previousRequested?.clearPinnedFrame()
      if (lastAuthoredClassicCache === previousRequested) {
        clearLastAuthoredClassicPose()
      }
      previousRequested?.release()
    }
    // While no expression plays, the previous active cache is released unless it is the same
    // object as the new one. During an expression, only a redraw is requested.
    if (!classicExpression.active && classicAtlasBitmap !== atlas) {
      val previous = classicAtlasBitmap
      previous?.setFramePublishedCallback(null)
      if (lastAuthoredClassicCache === previous) {
        clearLastAuthoredClassicPose()
      }
      classicAtlasBitmap = atlas
      if (previous !== atlas) {
        previous?.release()
      }
      invalidate()
    } else if (classicExpression.active) {
      invalidate()
    }
  }

  /**
   * Atlas warm-up runs on every call, even when the face is unchanged. The frame's fields are
   * copied only if faceMatchesFrame finds a difference.
   */
  fun submitFrame(frame: MutableHeroFrame) {
    // A new session or blink token forces a redraw even when nothing else changed, so onDraw can
    // report the closed-eye draw.
    val blinkTokenChanged =
      submittedSessionEpoch != frame.sessionEpoch ||
        submittedBlinkDrawToken != frame.blinkDrawToken
    submittedSessionEpoch = frame.sessionEpoch
    submittedBlinkDrawToken = frame.blinkDrawToken
    if (blinkTokenChanged && submittedBlinkDrawToken != 0L) {
      invalidate()
    }
    // Any render mode other than HeroV3 draws the static idle face.
    val drawStatic = frame.renderMode != HeroRenderMode.HeroV3
    val nextActive = frame.classicExpression.active
    val presentedActive = classicExpression.active
    val presentedVariant = classicExpression.variantIndex
    // Slot on screen now, or -1 when no classic expression is shown, so starting one always counts
    // as a slot change.
    val presentedSlot = if (presentedActive) {
      HeroClassicExpressionAtlas.nearestSlot(classicExpression.sourceFrame)
    } else {
      -1
    }
    // Starting an expression with no active atlas adopts the requested one without retaining it
    // again. Both slots then hold one object, which the identity checks treat as a single
    // reference.
    if (nextActive && classicAtlasBitmap == null) {
      requestedClassicAtlasBitmap?.let { classicAtlasBitmap = it }
    }

    if (nextActive) {
      val nextVariant = frame.classicExpression.variantIndex
      val nextSourceFrame = frame.classicExpression.sourceFrame
      val nextSlot = HeroClassicExpressionAtlas.nearestSlot(nextSourceFrame)
      val activeAtlas = classicAtlasBitmap
      val requestedAtlas = requestedClassicAtlasBitmap
      val variantChanged = !presentedActive || presentedVariant != nextVariant
      val slotChanged = presentedSlot != nextSlot
      val atlasObjectChanged =
        activeAtlas !== lastPreparedClassicActiveCache ||
          requestedAtlas !== lastPreparedClassicRequestedCache

      // Cache work is requested only when the variant, the slot or a cache object differs from the
      // last request. Example: with the same variant, a source frame whose nearest slot moves
      // reserves and requests a window around the new slot without preparing the variant again.
      if (variantChanged || slotChanged || atlasObjectChanged) {
        requestedAtlas?.reserveFrame(nextVariant, nextSlot)
        activeAtlas?.reserveFrame(nextVariant, nextSlot)
        if (variantChanged || atlasObjectChanged) {
          requestedAtlas?.prepareVariant(nextVariant)
          activeAtlas?.prepareVariant(nextVariant)
        }
        requestedAtlas?.requestFrameWindow(nextVariant, nextSlot)
        activeAtlas?.requestFrameWindow(nextVariant, nextSlot)
        lastPreparedClassicActiveCache = activeAtlas
        lastPreparedClassicRequestedCache = requestedAtlas
      }
    } else {
      // Clearing these makes the next expression prepare both caches from scratch.
      lastPreparedClassicActiveCache = null
      lastPreparedClassicRequestedCache = null
    }

    // Uses exact float comparison, so any change, however small, is copied and redrawn.
    if (faceMatchesFrame(frame, drawStatic)) return
    drawStaticNeutral = drawStatic
    face.richVariantIndex = frame.face.richVariantIndex
    face.richExpressionGain = frame.face.richExpressionGain
    face.eyeMode = frame.face.eyeMode
    face.blinkClosure = frame.face.blinkClosure
    face.baseAperture = frame.face.baseAperture
    face.eyeHeightGain = frame.face.eyeHeightGain
    face.eyeTiltDegrees = frame.face.eyeTiltDegrees
    face.mouthMode = frame.face.mouthMode
    face.mouthModeProgress = frame.face.mouthModeProgress
    face.mouthOpenGain = frame.face.mouthOpenGain
    face.mouthWidthScale = frame.face.mouthWidthScale
    face.smileSag = frame.face.smileSag
    face.annoyanceGain = frame.face.annoyanceGain
    gaze.xEyeWidths = frame.gaze.xEyeWidths
    gaze.yEyeHeights = frame.gaze.yEyeHeights
    classicExpression.active = nextActive
    classicExpression.variantIndex = frame.classicExpression.variantIndex
    classicExpression.sourceFrame = frame.classicExpression.sourceFrame
    // Once the expression has ended, the pinned frame is dropped and a swap deferred by
    // bindClassicAtlas is applied. The old active cache is released only when it differs from the
    // requested one.
    if (!classicExpression.active) {
      classicAtlasBitmap?.clearPinnedFrame()
      val requested = requestedClassicAtlasBitmap
      val active = classicAtlasBitmap
      if (active !== requested) {
        active?.setFramePublishedCallback(null)
        if (lastAuthoredClassicCache === active) {
          clearLastAuthoredClassicPose()
        }
        classicAtlasBitmap = requested
        if (active !== requested) {
          active?.release()
        }
      }
      // The last drawn pose is always forgotten while inactive, so the next expression cannot
      // reuse a frame from the previous one.
      clearLastAuthoredClassicPose()
    }

    invalidate()
  }

  /**
   * Checks the static flag plus every field submitFrame copies. The two lists must match, or a
   * change to a field missing here would be skipped.
   */
  private fun faceMatchesFrame(frame: MutableHeroFrame, nextDrawStaticNeutral: Boolean): Boolean {
    return drawStaticNeutral == nextDrawStaticNeutral &&
      face.richVariantIndex == frame.face.richVariantIndex &&
      face.richExpressionGain == frame.face.richExpressionGain &&
      face.eyeMode == frame.face.eyeMode &&
      face.blinkClosure == frame.face.blinkClosure &&
      face.baseAperture == frame.face.baseAperture &&
      face.eyeHeightGain == frame.face.eyeHeightGain &&
      face.eyeTiltDegrees == frame.face.eyeTiltDegrees &&
      face.mouthMode == frame.face.mouthMode &&
      face.mouthModeProgress == frame.face.mouthModeProgress &&
      face.mouthOpenGain == frame.face.mouthOpenGain &&
      face.mouthWidthScale == frame.face.mouthWidthScale &&
      face.smileSag == frame.face.smileSag &&
      face.annoyanceGain == frame.face.annoyanceGain &&
      gaze.xEyeWidths == frame.gaze.xEyeWidths &&
      gaze.yEyeHeights == frame.gaze.yEyeHeights &&
      classicExpression.active == frame.classicExpression.active &&
      classicExpression.variantIndex == frame.classicExpression.variantIndex &&
      classicExpression.sourceFrame == frame.classicExpression.sourceFrame
  }

  /**
   * Callbacks are detached before the caches are released, and a cache held in both slots is
   * released only once. Afterwards onDraw draws nothing because the idle bitmap is null.
   */
  fun release() {
    onClosedFrameDrawn = null
    submittedBlinkDrawToken = 0
    calibratedMouthBitmap = null
    val active = classicAtlasBitmap
    val requested = requestedClassicAtlasBitmap
    clearLastAuthoredClassicPose()
    active?.setFramePublishedCallback(null)
    if (requested !== active) {
      requested?.setFramePublishedCallback(null)
    }
    neutralFaceBitmap = null
    classicAtlasBitmap = null
    requestedClassicAtlasBitmap = null
    lastPreparedClassicActiveCache = null
    lastPreparedClassicRequestedCache = null
    active?.release()
    if (requested !== active) {
      requested?.release()
    }
    invalidate()
  }

  /**
   * The screen clip depends only on width, so it is rebuilt here and stays empty until the view
   * has a positive width.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    layoutScreenClipRect(w)
  }

  /**
   * Given to atlas caches; postInvalidateOnAnimation may be called from any thread and schedules a
   * redraw on the next animation frame.
   */
  private val framePublishedCallback = Runnable { postInvalidateOnAnimation() }

  // 仅在动态帧已画出且眼睛完全闭合时，递交当前会话与眨眼 token。
  private fun acknowledgeClosedDraw() {
    if (drawStaticNeutral) return
    // Fully closed means blinkClosure of at least 0.999. onDraw calls this only after the rich or
    // per-feature paths, so neutral and classic frames never report.
    if (face.blinkClosure < 0.999f) return
    val token = submittedBlinkDrawToken
    if (token == 0L) return
    onClosedFrameDrawn?.invoke(submittedSessionEpoch, token)
  }

  /**
   * Every path clips to the screen rect and restores the canvas before it returns. In order of
   * preference: static or neutral state draws the idle face; an active classic expression draws an
   * atlas frame, or the idle face if none is ready; a rich variant draws vector features;
   * otherwise eyes and mouth are drawn per feature.
   */
  override fun onDraw(canvas: Canvas) {
    val bitmap = neutralFaceBitmap ?: return
    val savedStateCount = canvas.save()
    // While the clip is empty, because the width is not yet known, nothing is visible.
    canvas.clipRect(screenClipRect)
    if (drawStaticNeutral || isNeutralFrame()) {
      layoutFeatureRects()
      drawNeutralFeatures(canvas, bitmap)
      canvas.restoreToCount(savedStateCount)
      return
    }

    // Feature rects depend on size, gaze and eye height, so they are rebuilt every draw before the
    // steps below read them.
    layoutFeatureRects()
    val classicAtlas = classicAtlasBitmap
    if (classicExpression.active) {
      val drewClassic = if (classicAtlas != null && shouldDrawClassicExpression()) {
        drawClassicExpression(canvas, classicAtlas)
      } else {
        false
      }
      // A missing or unready atlas frame shows the idle face instead of leaving the view blank.
      if (!drewClassic) {
        drawNeutralFallback(canvas, bitmap)
      }
      canvas.restoreToCount(savedStateCount)
      return
    }
    if (drawRichExpression(canvas)) {
      canvas.restoreToCount(savedStateCount)
      acknowledgeClosedDraw()
      return
    }

    if (face.eyeMode == HeroEyeMode.DizzyLoop) {
      drawDizzyEye(canvas, leftEyeRect, -1f)
      drawDizzyEye(canvas, rightEyeRect, 1f)
    } else {
      drawNaturalEye(canvas, bitmap, leftEyeRegion, leftEyeRect, -1f)
      drawNaturalEye(canvas, bitmap, rightEyeRegion, rightEyeRect, 1f)
    }
    drawMouth(canvas, bitmap)
    canvas.restoreToCount(savedStateCount)
    acknowledgeClosedDraw()
  }

  /**
   * Returns the shared scratch rect filled with the view bounds; callers must use it before
   * another method overwrites it.
   */
  private fun fullBounds(): RectF {
    visibleEyeRect.set(0f, 0f, width.toFloat(), height.toFloat())
    return visibleEyeRect
  }

  /**
   * Zero or negative width gives an empty clip; otherwise the rig maps the width to a clip rect in
   * view pixels.
   */
  private fun layoutScreenClipRect(faceLayerWidthPx: Int) {
    if (faceLayerWidthPx <= 0) {
      screenClipRect.setEmpty()
      return
    }
    val clip = HeroFaceRig.default.screenClipInFaceLayerPx(faceLayerWidthPx.toFloat())
    screenClipRect.set(clip.left, clip.top, clip.right, clip.bottom)
  }

  /**
   * Regions always come from the default rig, whatever bitmap was bound.
   */
  private fun updateFeatureRegions() {
    leftEyeRegion = HeroFaceRig.default.leftEye
    rightEyeRegion = HeroFaceRig.default.rightEye
    mouthRegion = HeroFaceRig.default.mouth
  }

  /**
   * True only when every value is at rest within 0.001: no blink, aperture and scales at 1, gains,
   * tilt, sag and gaze at 0, normal modes, and no rich or classic expression. onDraw then draws
   * the idle bitmap directly.
   */
  private fun isNeutralFrame(): Boolean {
    return face.eyeMode == HeroEyeMode.Normal &&
      !classicExpression.active &&
      face.richVariantIndex < 0 &&
      HeroMotionMath.nearlyEqual(face.richExpressionGain, 0f, 0.001f) &&
      face.blinkClosure <= 0.001f &&
      HeroMotionMath.nearlyEqual(face.baseAperture, 1f, 0.001f) &&
      HeroMotionMath.nearlyEqual(face.eyeHeightGain, 1f, 0.001f) &&
      HeroMotionMath.nearlyEqual(face.eyeTiltDegrees, 0f, 0.001f) &&
      face.mouthMode == HeroMouthMode.Normal &&
      HeroMotionMath.nearlyEqual(face.mouthModeProgress, 1f, 0.001f) &&
      HeroMotionMath.nearlyEqual(face.mouthOpenGain, 0f, 0.001f) &&
      HeroMotionMath.nearlyEqual(face.mouthWidthScale, 1f, 0.001f) &&
      HeroMotionMath.nearlyEqual(face.smileSag, 0f, 0.001f) &&
      HeroMotionMath.nearlyEqual(face.annoyanceGain, 0f, 0.001f) &&
      HeroMotionMath.nearlyEqual(gaze.xEyeWidths, 0f, 0.001f) &&
      HeroMotionMath.nearlyEqual(gaze.yEyeHeights, 0f, 0.001f)
  }

  /**
   * Scales rig regions from the square source face to view pixels. Example: a view twice the
   * source size gives sx = 2, so a region edge at 100 maps to 200, and the mouth is pushed down 10
   * source pixels (20 px).
   */
  private fun layoutFeatureRects() {
    val sx = width.toFloat() / HeroFaceRig.default.sourceFaceSizePx.toFloat()
    val sy = height.toFloat() / HeroFaceRig.default.sourceFaceSizePx.toFloat()

    setFeatureRect(leftEyeRect, leftEyeRegion, sx, sy, isEye = true)
    setFeatureRect(rightEyeRect, rightEyeRegion, sx, sy, isEye = true)
    setFeatureRect(mouthRect, mouthRegion, sx, sy, isEye = false)
    mouthRect.offset(0f, sy * 10f)
  }

  /**
   * Eyes are also shifted by gaze and resized in height around their centre; the mouth gets
   * neither. Both gaze offsets use the left eye's size, so both eyes always move by the same
   * amount.
   */
  private fun setFeatureRect(out: RectF, region: HeroBitmapRegion, sx: Float, sy: Float, isEye: Boolean) {
    out.set(
      region.leftPx * sx,
      region.topPx * sy,
      region.rightPx * sx,
      region.bottomPx * sy
    )
    val gazeXPx = heroGazeOffsetPx(
      gaze.xEyeWidths,
      leftEyeRegion.rightPx - leftEyeRegion.leftPx,
      sx
    )
    val gazeYPx = heroGazeOffsetPx(
      gaze.yEyeHeights,
      leftEyeRegion.bottomPx - leftEyeRegion.topPx,
      sy
    )
    if (isEye) {
      out.offset(gazeXPx, gazeYPx)
      val centerY = out.centerY()
      // eyeHeightGain is clamped to 0.82..1.07. Example: a 40 px eye with gain 1.2 uses 1.07,
      // giving a half height of 21.4 px.
      val halfHeight = out.height() * face.eyeHeightGain.coerceIn(0.82f, 1.07f) * 0.5f
      out.top = centerY - halfHeight
      out.bottom = centerY + halfHeight
    }
  }

  /**
   * Draws the eye from the idle bitmap, with the tilt mirrored by tiltSign and clipped to the open
   * part. The lid line sits at 82% of the eye height; the open band spans 82% of the open height
   * above it and 18% below. Example: height 40 and aperture 0.5 give an open height of 20, a line
   * at top+32.8 and a clip from top+16.4 to top+36.4.
   */
  private fun drawNaturalEye(
    canvas: Canvas,
    bitmap: Bitmap,
    region: HeroBitmapRegion,
    destination: RectF,
    tiltSign: Float
  ) {
    val aperture = heroVisibleEyeAperture(face.baseAperture, face.blinkClosure)
    val visibleHeight = destination.height() * aperture
    val eyeLineY = destination.top + destination.height() * 0.82f
    // With a 40 px eye the cut-off is 0.055 × 40 = 2.2 px.
    if (visibleHeight <= destination.height() * ClosedEyeThreshold) {
      // 开口过小时改画闭眼线。
      drawClosedEyeLine(canvas, destination, tiltSign)
      return
    }
    visibleEyeRect.set(destination.left, eyeLineY - visibleHeight * 0.82f, destination.right, eyeLineY + visibleHeight * 0.18f)
    sourceRect.set(region.leftPx, region.topPx, region.rightPx, region.bottomPx)
    val saved = canvas.save()
    // Rotating before clipping makes the clip rotate with the eye.
    canvas.rotate(face.eyeTiltDegrees * tiltSign, destination.centerX(), destination.centerY())
    canvas.clipRect(visibleEyeRect)
    canvas.drawBitmap(bitmap, sourceRect, destination, bitmapPaint)
    canvas.restoreToCount(saved)
  }

  /**
   * The stroke is 11% of the smaller side and the half length 27% of the width. The line is drawn
   * at the lid line, rotated by the tilt plus 2.5 degrees and mirrored between the eyes by
   * tiltSign.
   */
  private fun drawClosedEyeLine(canvas: Canvas, destination: RectF, tiltSign: Float) {
    featurePaint.strokeWidth = minOf(destination.width(), destination.height()) * 0.11f
    val eyeLineY = destination.top + destination.height() * 0.82f
    val halfWidth = destination.width() * 0.27f
    val saved = canvas.save()
    canvas.rotate((face.eyeTiltDegrees + 2.5f) * tiltSign, destination.centerX(), eyeLineY)
    canvas.drawLine(
      destination.centerX() - halfWidth, eyeLineY,
      destination.centerX() + halfWidth, eyeLineY,
      featurePaint
    )
    canvas.restoreToCount(saved)
  }

  /**
   * Draws the precomputed spiral, radius 44% of the smaller side, instead of the bitmap eye. A
   * partly closed eye is clipped with the same 82/18 lid split as the natural eye; at 0.999 open
   * or more it is not clipped.
   */
  private fun drawDizzyEye(canvas: Canvas, destination: RectF, tiltSign: Float) {
    val aperture = heroVisibleEyeAperture(face.baseAperture, face.blinkClosure)
    if (aperture <= ClosedEyeThreshold) {
      // 开口过小时改画闭眼线。
      drawClosedEyeLine(canvas, destination, tiltSign)
      return
    }
    featurePaint.strokeWidth = minOf(destination.width(), destination.height()) * 0.075f
    // rewind clears the points but keeps the path's storage for reuse each frame.
    spiralPath.rewind()
    val radius = minOf(destination.width(), destination.height()) * 0.44f
    val centerX = destination.centerX()
    val centerY = destination.centerY()
    for (index in 0..SpiralSteps) {
      val px = centerX + spiralUnitX[index] * radius
      val py = centerY + spiralUnitY[index] * radius
      if (index == 0) {
        spiralPath.moveTo(px, py)
      } else {
        spiralPath.lineTo(px, py)
      }
    }

    val saved = canvas.save()
    if (aperture < 0.999f) {
      val visibleHeight = destination.height() * aperture
      val eyeLineY = destination.top + destination.height() * 0.82f
      visibleEyeRect.set(destination.left, eyeLineY - visibleHeight * 0.82f, destination.right, eyeLineY + visibleHeight * 0.18f)
      canvas.clipRect(visibleEyeRect)
    }
    canvas.drawPath(spiralPath, featurePaint)
    canvas.restoreToCount(saved)
  }

  /**
   * Returns false, so per-feature drawing takes over, for the dizzy eye mode, a variant outside
   * 0..6, or a gain that is not finite or is near zero. Otherwise it draws cheeks, eyes and mouth
   * by interpolating vector outlines toward the variant's targets, all shifted by gaze.
   */
  private fun drawRichExpression(canvas: Canvas): Boolean {
    val variant = face.richVariantIndex
    val gain = face.richExpressionGain
    if (
      face.eyeMode == HeroEyeMode.DizzyLoop ||
      variant !in 0 until 7 ||
      !gain.isFinite() ||
      gain <= 0.001f
    ) {
      return false
    }
    val clampedGain = gain.coerceIn(0f, 1f)
    // Scales face units by the view size over 336; for example, a 672 px wide view gives sx = 2.
    val sx = width / 336f
    val sy = height / 336f
    val gazeXPx = heroGazeOffsetPx(
      gaze.xEyeWidths,
      HeroFaceRig.default.leftEye.rightPx - HeroFaceRig.default.leftEye.leftPx,
      sx
    )
    val gazeYPx = heroGazeOffsetPx(
      gaze.yEyeHeights,
      HeroFaceRig.default.leftEye.bottomPx - HeroFaceRig.default.leftEye.topPx,
      sy
    )
    HeroRichExpressionGeometry.setFeatureDestination(richFeatureRect, width, height)
    richFeatureRect.offset(gazeXPx, gazeYPx)
    drawRichCheek(canvas, richLeftCheekPath, 3, variant, clampedGain, sx, sy, gazeXPx, gazeYPx)
    drawRichCheek(canvas, richRightCheekPath, 4, variant, clampedGain, sx, sy, gazeXPx, gazeYPx)

    // Eyes morph only when the eye mode's rich variant matches. Otherwise they get gain 0, which
    // draws the plain natural eye at full opacity and no outline.
    val eyeGain = if (face.eyeMode.richVariantIndex == variant) {
      clampedGain
    } else {
      0f
    }
    drawRichEye(
      canvas, richLeftEyePath, leftEyeRect, leftEyeRegion, -1f, 0, variant,
      eyeGain, sx, sy, gazeXPx, gazeYPx
    )
    drawRichEye(
      canvas, richRightEyePath, rightEyeRect, rightEyeRegion, 1f, 1, variant,
      eyeGain, sx, sy, gazeXPx, gazeYPx
    )
    drawRichMouth(canvas, variant, clampedGain, sx, sy, gazeXPx, gazeYPx)
    return true
  }

  /**
   * Part 0 is the left eye outline and part 1 the right. Aperture here is simply 1 minus
   * blinkClosure, unlike the heroVisibleEyeAperture value the natural eye uses.
   */
  private fun drawRichEye(
    canvas: Canvas,
    path: Path,
    destination: RectF,
    region: HeroBitmapRegion,
    tiltSign: Float,
    part: Int,
    variant: Int,
    gain: Float,
    sx: Float,
    sy: Float,
    offsetX: Float,
    offsetY: Float
  ) {
    val aperture = 1f - face.blinkClosure
    if (aperture <= ClosedEyeThreshold) {
      drawClosedEyeLine(canvas, destination, tiltSign)
      return
    }

    // Cross-fades the natural eye at alpha (1 - gain); for example, gain 0.25 gives alpha 191
    // beneath an outline drawn at gain 0.25.
    if (gain < 1f) {
      val neutralFace = neutralFaceBitmap ?: return
      bitmapPaint.alpha = ((1f - gain) * 255f).toInt().coerceIn(0, 255)
      drawNaturalEye(canvas, neutralFace, region, destination, tiltSign)
      bitmapPaint.alpha = 255
    }

    buildRichPath(
      path = path,
      base = HeroRichExpressionGeometry.baseFor(part),
      target = HeroRichExpressionGeometry.targetsFor(part)[variant],
      gain = gain,
      sx = sx,
      sy = sy,
      offsetX = offsetX,
      offsetY = offsetY
    )
    path.computeBounds(richEyeBounds, true)
    // Widens the bounds by half the far glow width so the blink clip does not cut off the glow at
    // the edges.
    val glowMargin = RichFarGlowWidthFacePx * minOf(sx, sy) * 0.5f
    richEyeBounds.inset(-glowMargin, -glowMargin)
    val visibleHeight = richEyeBounds.height() * aperture
    val eyeLineY = richEyeBounds.top + richEyeBounds.height() * 0.82f
    visibleEyeRect.set(
      richEyeBounds.left,
      eyeLineY - visibleHeight * 0.82f,
      richEyeBounds.right,
      eyeLineY + visibleHeight * 0.18f
    )
    val saved = canvas.save()
    // Tilt fades out as gain rises: a tilt of 8 degrees at gain 0.25 rotates by 6 degrees, and
    // full gain has no tilt.
    canvas.rotate(face.eyeTiltDegrees * (1f - gain) * tiltSign, destination.centerX(), destination.centerY())
    canvas.clipRect(visibleEyeRect)
    drawRichMaterial(canvas, path, gain, sx, sy)
    canvas.restoreToCount(saved)
  }

  /**
   * Clipped to the rich mouth rect: the calibrated mouth fades out at alpha (1 - gain) while the
   * outline fades in. The outline is pushed down 10 source pixels to match the mouth offset in
   * layoutFeatureRects.
   */
  private fun drawRichMouth(
    canvas: Canvas,
    variant: Int,
    gain: Float,
    sx: Float,
    sy: Float,
    offsetX: Float,
    offsetY: Float
  ) {
    HeroRichExpressionGeometry.setMouthDestination(richMouthClipRect, width, height)
    richMouthClipRect.offset(offsetX, offsetY)
    val saved = canvas.save()
    canvas.clipRect(richMouthClipRect)
    bitmapPaint.alpha = ((1f - gain) * 255f).toInt().coerceIn(0, 255)
    drawCalibratedMouth(canvas)
    bitmapPaint.alpha = 255
    buildRichPath(
      path = richMouthPath,
      base = HeroRichExpressionGeometry.baseFor(2),
      target = HeroRichExpressionGeometry.targetsFor(2)[variant],
      gain = gain,
      sx = sx,
      sy = sy,
      offsetX = offsetX,
      offsetY = offsetY + 10f * sy
    )
    drawRichMaterial(canvas, richMouthPath, gain, sx, sy)
    canvas.restoreToCount(saved)
  }

  private fun drawRichCheek(
    canvas: Canvas,
    path: Path,
    part: Int,
    variant: Int,
    gain: Float,
    sx: Float,
    sy: Float,
    offsetX: Float,
    offsetY: Float
  ) {
    // Cheek outlines, parts 3 and 4, are drawn only for the variants hasCheek accepts.
    if (!HeroRichExpressionGeometry.hasCheek(part, variant)) return
    buildRichPath(
      path = path,
      base = HeroRichExpressionGeometry.baseFor(part),
      target = HeroRichExpressionGeometry.targetsFor(part)[variant],
      gain = gain,
      sx = sx,
      sy = sy,
      offsetX = offsetX,
      offsetY = offsetY
    )
    drawRichMaterial(canvas, path, gain, sx, sy)
  }

  /**
   * Fills the path with 96 points, each linearly interpolated from base to target by gain, then
   * scaled and offset, so both arrays need at least 192 interleaved floats. Example: base x 10,
   * target x 20, gain 0.5, sx 2 and offset 3 give x = 15 × 2 + 3 = 33.
   */
  private fun buildRichPath(
    path: Path,
    base: FloatArray,
    target: FloatArray,
    gain: Float,
    sx: Float,
    sy: Float,
    offsetX: Float,
    offsetY: Float
  ) {
    path.rewind()
    for (point in 0 until 96) {
      val index = point * 2
      val x = (base[index] + (target[index] - base[index]) * gain) * sx + offsetX
      val y = (base[index + 1] + (target[index + 1] - base[index + 1]) * gain) * sy + offsetY
      if (point == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
  }

  /**
   * Strokes three glows from widest to narrowest, then fills the core, each scaled by the smaller
   * axis scale and faded by gain. Example: gain 0.5 at scale 2 gives far 22 px at alpha 13, outer
   * 11 px at 26, near 4.5 px at 46, and core alpha 127. Alphas are restored afterwards because the
   * paints are reused.
   */
  private fun drawRichMaterial(canvas: Canvas, path: Path, gain: Float, sx: Float, sy: Float) {
    if (gain <= 0f) return
    val coreAlpha = (255f * gain).toInt().coerceIn(0, 255)
    val scale = minOf(sx, sy)
    richFarGlowPaint.strokeWidth = RichFarGlowWidthFacePx * scale
    richOuterGlowPaint.strokeWidth = RichOuterGlowWidthFacePx * scale
    richNearGlowPaint.strokeWidth = RichNearGlowWidthFacePx * scale
    richFarGlowPaint.alpha = (RichFarGlowAlpha * gain).toInt().coerceIn(0, 255)
    richOuterGlowPaint.alpha = (RichOuterGlowAlpha * gain).toInt().coerceIn(0, 255)
    richNearGlowPaint.alpha = (RichNearGlowAlpha * gain).toInt().coerceIn(0, 255)
    richPaint.alpha = coreAlpha
    canvas.drawPath(path, richFarGlowPaint)
    canvas.drawPath(path, richOuterGlowPaint)
    canvas.drawPath(path, richNearGlowPaint)
    canvas.drawPath(path, richPaint)
    richFarGlowPaint.alpha = RichFarGlowAlpha
    richOuterGlowPaint.alpha = RichOuterGlowAlpha
    richNearGlowPaint.alpha = RichNearGlowAlpha
    richPaint.alpha = 255
  }

  /**
   * Allows classic frames only for variants 0..6 with the normal eye mode; otherwise onDraw falls
   * back to the idle face.
   */
  private fun shouldDrawClassicExpression(): Boolean {
    return classicExpression.active &&
      classicExpression.variantIndex in 0 until 7 &&
      face.eyeMode == HeroEyeMode.Normal
  }

  /**
   * Draws the whole idle bitmap except a hole at the mouth aperture, then draws that mouth crop 10
   * source pixels lower, so the neutral mouth sits where the shifted dynamic mouth does.
   */
  private fun drawNeutralFeatures(canvas: Canvas, bitmap: Bitmap) {
    val sx = width.toFloat() / HeroFaceRig.default.sourceFaceSizePx.toFloat()
    val sy = height.toFloat() / HeroFaceRig.default.sourceFaceSizePx.toFloat()
    neutralMouthApertureRect.set(
      140f * sx,
      161f * sy,
      195f * sx,
      199f * sy
    )
    val saved = canvas.save()
    canvas.clipOutRect(neutralMouthApertureRect)
    sourceRect.set(0, 0, HeroFaceRig.default.sourceFaceSizePx, HeroFaceRig.default.sourceFaceSizePx)
    canvas.drawBitmap(bitmap, sourceRect, fullBounds(), bitmapPaint)
    canvas.restoreToCount(saved)
    drawNeutralMouthAlphaCrop(canvas, bitmap)
  }

  /**
   * Overwrites mouthRect; layoutFeatureRects rebuilds it at the start of the next draw.
   */
  private fun drawNeutralMouthAlphaCrop(canvas: Canvas, bitmap: Bitmap) {
    val sx = width.toFloat() / HeroFaceRig.default.sourceFaceSizePx.toFloat()
    val sy = height.toFloat() / HeroFaceRig.default.sourceFaceSizePx.toFloat()
    sourceRect.set(140, 161, 195, 199)
    mouthRect.set(140f * sx, 171f * sy, 195f * sx, 209f * sy)
    canvas.drawBitmap(bitmap, sourceRect, mouthRect, bitmapPaint)
  }

  /**
   * Clamps the source frame to 0..95 before it is mapped to its nearest atlas slot.
   */
  private fun drawClassicExpression(canvas: Canvas, atlas: HeroClassicExpressionBitmapCache): Boolean {
    return drawClassicExpressionLayers(
      canvas = canvas,
      atlas = atlas,
      sourceFrame = classicExpression.sourceFrame.coerceIn(0f, 95f)
    )
  }

  private fun drawClassicExpressionLayers(
    canvas: Canvas,
    atlas: HeroClassicExpressionBitmapCache,
    sourceFrame: Float
  ): Boolean {
    val frameBitmap = classicFrameForDraw(
      atlas = atlas,
      variantIndex = classicExpression.variantIndex,
      slot = HeroClassicExpressionAtlas.nearestSlot(sourceFrame)
    ) ?: return false
    drawClassicExpressionSlot(canvas, frameBitmap)
    // The cache is told a frame was presented only after one has actually been drawn.
    atlas.markFramePresented()
    return true
  }

  private fun classicFrameForDraw(
    atlas: HeroClassicExpressionBitmapCache,
    variantIndex: Int,
    slot: Int
  ): Bitmap? {
    // Takes the pinned frame only when the cache reports this variant and slot as published.
    val pinned = if (atlas.isFramePublished(variantIndex, slot)) {
      atlas.peekPinnedFrame(variantIndex, slot)
    } else {
      null
    }
    if (pinned != null) {
      // Records what was drawn so a later unready slot can reuse it.
      lastAuthoredClassicCache = atlas
      lastAuthoredClassicBitmap = pinned
      lastAuthoredClassicSlot = slot
      return pinned
    }
    // 当前帧未就绪时，沿用同一图集上次画出的帧。
    if (lastAuthoredClassicCache === atlas && lastAuthoredClassicSlot in 0 until 14) {
      lastAuthoredClassicBitmap?.takeIf { !it.isRecycled }?.let { return it }
    }
    return null
  }

  /**
   * Places the compact frame rect and the feature rect, then shifts them and the atlas mouth rect
   * by the same gaze offset as the eyes before drawing with blink handling. mouthRect is
   * overwritten here as the mouth clip.
   */
  private fun drawClassicExpressionSlot(canvas: Canvas, frameBitmap: Bitmap) {
    HeroClassicExpressionAtlas.setFeatureDestination(classicFeatureRect, width.toFloat(), height.toFloat())
    HeroClassicExpressionAtlas.setCompactFrameDestination(classicFrameRect, width.toFloat(), height.toFloat())
    val sx = width.toFloat() / HeroFaceRig.default.sourceFaceSizePx.toFloat()
    val sy = height.toFloat() / HeroFaceRig.default.sourceFaceSizePx.toFloat()
    val gazeXPx = heroGazeOffsetPx(
      gaze.xEyeWidths,
      leftEyeRegion.rightPx - leftEyeRegion.leftPx,
      sx
    )
    val gazeYPx = heroGazeOffsetPx(
      gaze.yEyeHeights,
      leftEyeRegion.bottomPx - leftEyeRegion.topPx,
      sy
    )
    classicFeatureRect.offset(gazeXPx, gazeYPx)
    classicFrameRect.offset(gazeXPx, gazeYPx)
    HeroClassicExpressionAtlas.setMouthDestination(mouthRect, width.toFloat(), height.toFloat())
    mouthRect.offset(gazeXPx, gazeYPx)
    drawClassicFeatureLayer(canvas, frameBitmap)
  }

  /**
   * Handles three blink cases. At closure 0.945 or more, only the frame's mouth plus closed-eye
   * lines are drawn; at 0.001 or less, the whole frame is drawn. In between, the mouth is drawn in
   * full and the eye area is clipped between edges that heroClassicBlinkClipEdgePx derives from
   * the feature rect, the lid line and the closure.
   */
  private fun drawClassicFeatureLayer(canvas: Canvas, frameBitmap: Bitmap) {
    val closure = face.blinkClosure.coerceIn(0f, 1f)
    if (closure >= 0.945f) {
      drawClassicMouthLayer(canvas, frameBitmap)
      drawClosedEyeLine(canvas, leftEyeRect, -1f)
      drawClosedEyeLine(canvas, rightEyeRect, 1f)
      return
    }
    if (closure <= 0.001f) {
      canvas.drawBitmap(frameBitmap, null, classicFrameRect, bitmapPaint)
      return
    }

    drawClassicMouthLayer(canvas, frameBitmap)
    // Both eyes use the left eye's lid line.
    val eyeLineY = leftEyeRect.top + leftEyeRect.height() * 0.82f
    visibleEyeRect.set(
      classicFeatureRect.left,
      heroClassicBlinkClipEdgePx(classicFeatureRect.top, eyeLineY, closure),
      classicFeatureRect.right,
      heroClassicBlinkClipEdgePx(classicFeatureRect.bottom, eyeLineY, closure)
    )
    val saved = canvas.save()
    canvas.clipRect(visibleEyeRect)
    canvas.drawBitmap(frameBitmap, null, classicFrameRect, bitmapPaint)
    canvas.restoreToCount(saved)
  }

  private fun drawNeutralFallback(canvas: Canvas, bitmap: Bitmap) {
    drawNeutralFeatures(canvas, bitmap)
  }

  /**
   * Also unpins the frame in the cache it came from.
   */
  private fun clearLastAuthoredClassicPose() {
    lastAuthoredClassicCache?.clearPinnedFrame()
    lastAuthoredClassicCache = null
    lastAuthoredClassicBitmap = null
    lastAuthoredClassicSlot = -1
  }

  /**
   * Draws the whole frame, but the clip lets only the mouth area through.
   */
  private fun drawClassicMouthLayer(canvas: Canvas, frameBitmap: Bitmap) {
    val saved = canvas.save()
    canvas.clipRect(mouthRect)
    canvas.drawBitmap(frameBitmap, null, classicFrameRect, bitmapPaint)
    canvas.restoreToCount(saved)
  }

  /**
   * Normal mode draws the mesh-warped calibrated mouth. Other modes draw a transition toward a
   * small round mouth, with width clamped to 0.72..1.18 of the mouth rect and height at least 1
   * px.
   */
  private fun drawMouth(canvas: Canvas, bitmap: Bitmap) {
    if (face.mouthMode == HeroMouthMode.Normal) {
      drawCalibratedMouth(canvas)
      return
    }

    val cx = mouthRect.centerX()
    val cy = mouthRect.centerY()
    val maxMouthWidth = mouthRect.width()
    val speechWidth = maxMouthWidth * face.mouthWidthScale.coerceIn(0.72f, 1.18f)
    val mouthHeight = mouthRect.height().coerceAtLeast(1f)
    // The oval keeps this width only when the line is fully faded; otherwise drawShortMouthLine
    // has already set the width to 0.28 of the height.
    featurePaint.strokeWidth = mouthHeight * 0.32f
    val transitionAmount = face.mouthModeProgress.coerceIn(0f, 1f)
    val ovalGain = face.mouthOpenGain.coerceIn(0f, 1f)
    drawSmallOMouthTransition(
      canvas = canvas,
      bitmap = bitmap,
      cx = cx,
      cy = cy,
      maxWidth = speechWidth,
      maxHeight = mouthHeight,
      progress = transitionAmount,
      openGain = ovalGain
    )
  }

  /**
   * Warps the idle mouth crop over a mesh of 22 by 2 cells, so mouthMesh.vertices must hold 23 × 3
   * vertex pairs (138 floats), built from the view scale, width scale and sag. Draws nothing until
   * an idle bitmap is bound.
   */
  private fun drawCalibratedMouth(canvas: Canvas) {
    val bitmap = calibratedMouthBitmap ?: return
    val sourceSize = HeroFaceRig.default.sourceFaceSizePx.toFloat()
    mouthMesh.update(
      scaleX = width / sourceSize,
      scaleY = height / sourceSize,
      widthScale = face.mouthWidthScale,
      smileSag = face.smileSag
    )
    canvas.drawBitmapMesh(
      bitmap,
      22,
      2,
      mouthMesh.vertices,
      0,
      null,
      0,
      bitmapPaint
    )
  }

  /**
   * In the first half of progress, the neutral base fades out and a short line fades in; in the
   * second half, the line fades out and an oval fades in. Example: progress 0.25 gives both alphas
   * 127, and 0.75 gives line and oval 127 each. With openGain 1, the oval's half width is 0.21 and
   * its half height 0.44 of the given maxima.
   */
  private fun drawSmallOMouthTransition(
    canvas: Canvas,
    bitmap: Bitmap,
    cx: Float,
    cy: Float,
    maxWidth: Float,
    maxHeight: Float,
    progress: Float,
    openGain: Float
  ) {
    if (progress < 0.5f) {
      val lineProgress = (progress * 2f).coerceIn(0f, 1f)
      val bitmapAlpha = ((1f - lineProgress) * 255f).toInt().coerceIn(0, 255)
      val lineAlpha = (lineProgress * 255f).toInt().coerceIn(0, 255)
      drawMouthTransitionBase(
        canvas = canvas,
        bitmap = bitmap,
        alpha = bitmapAlpha,
        cx = cx,
        cy = cy,
        maxWidth = maxWidth,
        maxHeight = maxHeight
      )
      drawShortMouthLine(canvas, cx, cy, maxWidth, maxHeight, lineAlpha)
      return
    }

    val ovalProgress = ((progress - 0.5f) * 2f).coerceIn(0f, 1f)
    val lineAlpha = ((1f - ovalProgress) * 255f).toInt().coerceIn(0, 255)
    val ovalAlpha = (ovalProgress * 255f).toInt().coerceIn(0, 255)
    drawShortMouthLine(canvas, cx, cy, maxWidth, maxHeight, lineAlpha)
    val ovalWidth = maxWidth * (0.15f + 0.06f * openGain)
    val ovalHeight = maxHeight * (0.26f + 0.18f * openGain)
    featurePaint.alpha = ovalAlpha
    visibleEyeRect.set(cx - ovalWidth, cy - ovalHeight, cx + ovalWidth, cy + ovalHeight)
    canvas.drawOval(visibleEyeRect, featurePaint)
    featurePaint.alpha = 255
  }

  /**
   * Draws nothing at zero alpha. The line is 42% of the width long, 28% of the height thick and
   * sits 4% of the height below centre.
   */
  private fun drawShortMouthLine(
    canvas: Canvas,
    cx: Float,
    cy: Float,
    maxWidth: Float,
    maxHeight: Float,
    alpha: Int
  ) {
    if (alpha <= 0) return
    featurePaint.alpha = alpha
    featurePaint.strokeWidth = maxHeight * 0.28f
    val halfWidth = maxWidth * 0.21f
    val lineY = cy + maxHeight * 0.04f
    canvas.drawLine(cx - halfWidth, lineY, cx + halfWidth, lineY, featurePaint)
    featurePaint.alpha = 255
  }

  /**
   * Copies the rig's mouth region of the idle bitmap into mouthRect at the current bitmapPaint
   * alpha.
   */
  private fun drawNeutralMouthCrop(canvas: Canvas, bitmap: Bitmap) {
    sourceRect.set(mouthRegion.leftPx, mouthRegion.topPx, mouthRegion.rightPx, mouthRegion.bottomPx)
    canvas.drawBitmap(bitmap, sourceRect, mouthRect, bitmapPaint)
  }

  /**
   * heroShouldDrawNeutralMouthBase chooses between the bitmap crop and a drawn curve based on
   * width scale, sag and annoyance; either way the paint alpha goes back to 255.
   */
  private fun drawMouthTransitionBase(
    canvas: Canvas,
    bitmap: Bitmap,
    alpha: Int,
    cx: Float,
    cy: Float,
    maxWidth: Float,
    maxHeight: Float
  ) {
    if (heroShouldDrawNeutralMouthBase(face.mouthWidthScale, face.smileSag, face.annoyanceGain)) {
      bitmapPaint.alpha = alpha
      drawNeutralMouthCrop(canvas, bitmap)
      bitmapPaint.alpha = 255
      return
    }
    featurePaint.alpha = alpha
    drawNeutralMouthCurve(canvas, cx, cy, maxWidth, maxHeight)
    featurePaint.alpha = 255
  }

  /**
   * Draws a quadratic curve from edge to edge at cy, with the control point lowered by 18% of the
   * height plus width × sag (sag clamped to -0.12..0.18). Example: width 50, height 20 and sag 0.1
   * put the control point at cy + 8.6, so the middle of the curve lies at cy + 4.3.
   */
  private fun drawNeutralMouthCurve(canvas: Canvas, cx: Float, cy: Float, maxWidth: Float, maxHeight: Float) {
    mouthPath.reset()
    val width = maxWidth
    val left = cx - width * 0.5f
    val right = cx + width * 0.5f
    val baseline = cy + maxHeight * 0.18f + width * face.smileSag.coerceIn(-0.12f, 0.18f)
    mouthPath.moveTo(left, cy)
    mouthPath.quadTo(cx, baseline, right, cy)
    canvas.drawPath(mouthPath, featurePaint)
  }

  /**
   * Stores 25 spiral points in unit space: the radius grows linearly from 0 to 1 while the angle
   * covers 1.25 turns. Example: index 12 has radius 0.5 at angle 1.25π; drawDizzyEye scales these
   * points by the eye radius.
   */
  private fun buildStaticSpiral() {
    for (index in 0..SpiralSteps) {
      val t = index / SpiralSteps.toFloat()
      val angle = ((Math.PI * 2.0).toFloat() * t * 1.25f).toDouble()
      spiralUnitX[index] = cos(angle).toFloat() * t
      spiralUnitY[index] = sin(angle).toFloat() * t
    }
  }

  private companion object {
    const val SpiralSteps = 24
    const val NeutralMouthAlphaLeftPx = 140
    const val NeutralMouthAlphaTopPx = 161
    const val NeutralMouthAlphaRightPx = 195
    const val NeutralMouthAlphaBottomPx = 199
    const val NeutralMouthSagFraction = 0.18f
    const val RichDrawThreshold = 0.001f
    /**
     * Open fraction at or below which eyes are drawn as closed lines.
     */
    const val ClosedEyeThreshold = 0.055f
    /**
     * Glow widths are in face pixels and are scaled by the view scale in drawRichMaterial; the
     * alphas are the full-gain values.
     */
    const val RichNearGlowWidthFacePx = 2.25f
    const val RichOuterGlowWidthFacePx = 5.5f
    const val RichFarGlowWidthFacePx = 11f
    const val RichNearGlowAlpha = 92
    const val RichOuterGlowAlpha = 52
    const val RichFarGlowAlpha = 26
    val FaceWarmColor = Color.rgb(255, 234, 166)
    val RichCoreColor = Color.rgb(255, 232, 168)
    const val UpperLidShare = 0.82f
    const val LowerLidShare = 0.18f
  }
}
