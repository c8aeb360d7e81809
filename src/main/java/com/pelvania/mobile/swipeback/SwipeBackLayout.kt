/*
 * Implements an edge swipe-back container, plus the pure helpers that decide its commit outcome,
 * progress and settle timing. A touch flows from onInterceptTouchEvent, or from onTouchEvent when
 * no child consumed the down, into startDrag. Each move then calls applyOffset, and release goes
 * through resolveSwipeBackDismissal and settle, whose duration comes from
 * resolveSwipeBackSettleDurationMs. setExternalBackProgress and finishExternalBackProgress drive
 * the same applyOffset and settle path without touch. The dragging, edgeTracking and
 * settleAnimator fields are shared by these paths, and a running settle blocks both new drags and
 * external progress until it ends.
 */
package com.pelvania.mobile.swipeback

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.roundToLong

private const val SwipeBackLayoutLogTag = "PelvaniaSwipeBack"
private const val SWIPE_BACK_DEFAULT_MIN_FLING_VELOCITY = 900f
private const val SWIPE_BACK_DEFAULT_MIN_SETTLE_DURATION_MS = 100L
private const val SWIPE_BACK_DEFAULT_MAX_SETTLE_DURATION_MS = 280L
/**
 * The settle distance, as a fraction of the width, at which the full max duration applies; longer
 * distances do not add time.
 */
private const val SWIPE_BACK_SETTLE_FULL_DISTANCE_FRACTION = 0.70f
/**
 * The largest share of the distance-based extra time that a fast release can remove, reached at
 * twice the fling velocity.
 */
private const val SWIPE_BACK_MAX_VELOCITY_DURATION_REDUCTION = 0.45f
private const val SWIPE_BACK_DEFAULT_SHADOW_WIDTH_DP = 28
private const val SWIPE_BACK_DEFAULT_EDGE_SIZE_DP = 24

/**
 * The floor for the touch-down edge strip, in dp.
 */
private const val SWIPE_BACK_MIN_EDGE_SIZE_DP = 16

/**
 * Converts dp to px and truncates toward zero, so 24dp at density 2.625 gives 63px.
 */
internal fun Context.dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * This curve starts slowly and ends fully decelerated; both touch and external settles use it.
 */
internal val SwipeBackSettleInterpolator: PathInterpolator = PathInterpolator(0.2f, 0f, 0f, 1f)

internal fun shouldUseProgrammaticM3SwipeBackSettle(): Boolean = true

/**
 * 松手时判断是否完成返回：速度足够向右则提交，足够向左则取消，否则按位置是否越过提交比例决定。
 */
internal fun resolveSwipeBackDismissal(
    left: Int,
    width: Int,
    xVelocity: Float,
    config: SwipeBackSettleConfig = SwipeBackSettleConfig(),
): Boolean {
    // A zero or negative width, as before layout, never commits.
    if (width <= 0) {
        return false
    }
    // A negative configured velocity is treated as 0, so any release velocity of 0 or more then
    // commits.
    val minFlingVelocity = config.minFlingVelocityPxPerSecond.coerceAtLeast(0f)
    return when {
        // Velocity is checked before position. With a 900 px/s minimum, a 1000 px/s rightward
        // release commits even at left 10, and a -1000 px/s release cancels even when the page is
        // almost off-screen.
        xVelocity >= minFlingVelocity -> true
        xVelocity <= -minFlingVelocity -> false
        else -> left > width * config.commitFraction.coerceIn(0.1f, 0.9f)
    }
}

/**
 * 当前位移占宽度的比例，限制在 0..1。
 */
internal fun resolveSwipeBackProgress(left: Int, width: Int): Float {
    if (width <= 0) {
        return 0f
    }
    // For example, left 250 on width 1000 gives 0.25; a negative left clamps to 0 and an overshoot
    // clamps to 1.
    return (left.toFloat() / width).coerceIn(0f, 1f)
}

/**
 * 按页面转场时长确定收尾时长范围；减弱动效时收尾时长为 0。
 */
internal fun resolveSwipeBackSettleConfigForMotion(
    reducedMotion: Boolean,
    pageEnterDurationMs: Int,
    pageExitDurationMs: Int,
    baseConfig: SwipeBackSettleConfig = SwipeBackSettleConfig(),
): SwipeBackSettleConfig {
    // Both bounds become 0, so shouldAnimateSwipeBackSettle is false and the page jumps straight
    // to its target.
    if (reducedMotion) {
        return baseConfig.copy(minSettleDurationMs = 0L, maxSettleDurationMs = 0L)
    }
    // The exit duration sets the minimum, capped at 280 ms. For example, exit 150 and enter 220
    // give a range of 150..220, while exit 350 gives 280..280.
    val minimumDuration = pageExitDurationMs.toLong().coerceIn(0L, SWIPE_BACK_DEFAULT_MAX_SETTLE_DURATION_MS)
    return baseConfig.copy(
        minSettleDurationMs = minimumDuration,
        maxSettleDurationMs = pageEnterDurationMs.toLong()
            .coerceIn(minimumDuration, SWIPE_BACK_DEFAULT_MAX_SETTLE_DURATION_MS),
    )
}

/**
 * 计算物理手势提交或取消所使用的曲线时长。
 */
internal fun resolveSwipeBackSettleDurationMs(
    left: Int,
    width: Int,
    targetLeft: Int,
    config: SwipeBackSettleConfig = SwipeBackSettleConfig(),
    xVelocity: Float = 0f,
): Long {
    // If max is below min, it is raised to min. For example, min 200 with max 100 acts as a fixed
    // 200 ms.
    val minimumDuration = config.minSettleDurationMs.coerceAtLeast(0L)
    val maximumDuration = config.maxSettleDurationMs.coerceAtLeast(minimumDuration)
    // A fixed range or an unmeasured width returns the minimum without any distance or velocity
    // math.
    if (width <= 0 || maximumDuration == minimumDuration) {
        return minimumDuration
    }
    // Worked example: min 100, max 280, width 1000, left 300 and target 1000 give 700/1000/0.7 =
    // 1.0, so the base duration is 280.
    val distanceFraction = (abs(targetLeft - left).toFloat() / width / SWIPE_BACK_SETTLE_FULL_DISTANCE_FRACTION)
        .coerceIn(0f, 1f)
    val baseDuration = minimumDuration + (maximumDuration - minimumDuration) * distanceFraction
    // NaN or infinite velocities count as 0, so they shorten nothing.
    val speed = if (xVelocity.isFinite()) abs(xVelocity) else 0f
    // The speed is measured against the fling minimum, which is floored at 1 to avoid dividing by
    // zero. At or below the minimum, liftScale is 0; at twice the minimum, it is 1.
    val liftScale = (speed / config.minFlingVelocityPxPerSecond.coerceAtLeast(1f) - 1f).coerceIn(0f, 1f)
    // Continuing the example with a 900 px/s minimum: 1800 px/s gives 100 + 180 × 0.55 = 199 ms,
    // and 1350 px/s gives 100 + 180 × 0.775 = 239.5, which rounds to 240.
    val boundedDuration = minimumDuration + (baseDuration - minimumDuration) *
        (1f - SWIPE_BACK_MAX_VELOCITY_DURATION_REDUCTION * liftScale)
    return boundedDuration.roundToLong().coerceIn(minimumDuration, maximumDuration)
}

/**
 * Only a positive duration animates; 0 applies the target offset at once.
 */
internal fun shouldAnimateSwipeBackSettle(durationMs: Long): Boolean = durationMs > 0L

internal fun shouldReorderWarmSceneForPrewarm(): Boolean = false

/**
 * 判断外部返回进度能否接管：滑动返回已启用，内容与底层都存在、尺寸有效且已绘制。
 */
internal fun shouldAcceptExternalBackProgress(
    swipeEnabled: Boolean,
    contentPresent: Boolean,
    underlayPresent: Boolean,
    layoutWidth: Int,
    layoutHeight: Int,
    contentWidth: Int,
    contentHeight: Int,
    underlayWidth: Int,
    underlayHeight: Int,
    contentDrawn: Boolean,
    underlayDrawn: Boolean,
): Boolean = swipeEnabled &&
    contentPresent &&
    underlayPresent &&
    layoutWidth > 0 &&
    layoutHeight > 0 &&
    contentWidth > 0 &&
    contentHeight > 0 &&
    underlayWidth > 0 &&
    underlayHeight > 0 &&
    contentDrawn &&
    underlayDrawn

/**
 * 滑动返回角色的子 View 总是测量，其余子 View 仅在可见时测量。
 */
internal fun shouldMeasureSwipeBackChild(visibility: Int, isSwipeBackRole: Boolean = false): Boolean =
    isSwipeBackRole || visibility == View.VISIBLE

/**
 * The fraction is clamped, so the result never leaves start..end. For example, lerp(0.9, 1, 0.5) =
 * 0.95, and fraction 2 gives 1.
 */
internal fun lerp(start: Float, end: Float, fraction: Float): Float =
    start + ((end - start) * fraction.coerceIn(0f, 1f))

/**
 * Hosts a page (the last child) over an optional underlay (the first child). A drag that starts
 * at the left edge, or predictive-back progress handed in from outside, slides the page right and
 * reveals the underlay; on release the page settles either off-screen (completed) or back.
 */
class SwipeBackLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    // Touch drags report onBackDragStarted, then onDragStateChanged(true). A completed drag
    // reports only onSwipeCompleted, while a cancelled one reports onDragStateChanged(false), then
    // onSwipeCancelled. External progress calls none of these.
    interface Listener {
        fun onBackDragStarted() {}
        fun onDragStateChanged(dragging: Boolean) {}
        fun onSwipeCompleted()
        fun onSwipeCancelled() {}
    }

    var listener: Listener? = null
    // These values set a 900 px/s fling threshold and a 100..280 ms settle range; other fields,
    // such as commitFraction, keep the SwipeBackSettleConfig defaults.
    var settleConfig: SwipeBackSettleConfig = SwipeBackSettleConfig(
        minFlingVelocityPxPerSecond = SWIPE_BACK_DEFAULT_MIN_FLING_VELOCITY,
        minSettleDurationMs = SWIPE_BACK_DEFAULT_MIN_SETTLE_DURATION_MS,
        maxSettleDurationMs = SWIPE_BACK_DEFAULT_MAX_SETTLE_DURATION_MS,
    )
    // This spec is read on every applyOffset call, so a change takes effect on the next frame of a
    // drag or settle.
    var visualSpec: SwipeBackVisualSpec = SwipeBackVisualSpec()

    // This flag gates touch interception and external progress only; settle and
    // finishExternalBackProgress still run when it is false.
    private var swipeEnabled = true
    // The width of the left strip where a touch-down may start a drag: 24dp, but never below 16dp.
    private val edgeSizePx = context.dpToPx(SWIPE_BACK_DEFAULT_EDGE_SIZE_DP)
        .coerceAtLeast(context.dpToPx(SWIPE_BACK_MIN_EDGE_SIZE_DP))
    // A drag starts only after the finger has moved right by more than this distance.
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    // Set on touch-down, then reset by startDrag to the point where the drag began, so the page
    // follows from offset 0 instead of jumping by the slop.
    private var downX = 0f
    private var downY = 0f
    // True from an edge touch-down until up, cancel or the end of a drag.
    private var edgeTracking = false
    private var dragging = false
    // This tracker exists only while dragging; it is created in startDrag and recycled on release.
    private var velocityTracker: VelocityTracker? = null
    // Non-null while a settle animation runs; it blocks new touch drags and external progress.
    private var settleAnimator: ValueAnimator? = null

    // The last child is the top-most page; with a single child, there is a page but no underlay,
    // so no swipe can start.
    private val content: View? get() = if (childCount > 0) getChildAt(childCount - 1) else null
    private val underlay: View? get() = if (childCount > 1) getChildAt(0) else null

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // With no underlay there is nothing to reveal, and a running settle must finish before a
        // new drag begins.
        if (!swipeEnabled || settleAnimator != null || underlay == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                // Only the x position decides whether the touch is on the edge; the down is not
                // consumed here.
                edgeTracking = event.x <= edgeSizePx
            }
            // Downs outside the edge strip never start a drag, however far they move.
            MotionEvent.ACTION_MOVE -> if (edgeTracking && !dragging) {
                val dx = event.x - downX
                // Only a mostly horizontal rightward move past the slop starts the swipe.
                if (dx > touchSlop && dx > abs(event.y - downY)) startDrag(event)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> edgeTracking = false
        }
        // Returning true takes the rest of the gesture from the children, which then receive
        // ACTION_CANCEL.
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When no child took the edge touch, its moves come here instead of through
        // onInterceptTouchEvent, so the drag starts from here.
        if (!dragging && event.actionMasked == MotionEvent.ACTION_MOVE) onInterceptTouchEvent(event)
        // Returning true for an edge ACTION_DOWN keeps the later events of that gesture coming to
        // this view; downs elsewhere, and events after an undragged edge move, return false.
        if (!dragging) return edgeTracking && event.actionMasked == MotionEvent.ACTION_DOWN
        velocityTracker?.addMovement(event)
        when (event.actionMasked) {
            // The offset is clamped to 0..width, so dragging left of the start point pins the page
            // at 0 instead of moving it off to the left.
            MotionEvent.ACTION_MOVE -> applyOffset((event.x - downX).coerceIn(0f, width.toFloat()))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val tracker = velocityTracker
                // A unit of 1000 gives px per second, matching the fling threshold in
                // settleConfig.
                tracker?.computeCurrentVelocity(1000)
                // A cancelled gesture uses velocity 0, so only the position decides the outcome.
                val xVelocity = if (event.actionMasked == MotionEvent.ACTION_UP) tracker?.xVelocity ?: 0f else 0f
                tracker?.recycle()
                velocityTracker = null
                dragging = false
                edgeTracking = false
                // The truncated current translation is the release position used to decide between
                // commit and cancel.
                val left = content?.translationX?.toInt() ?: 0
                val commit = resolveSwipeBackDismissal(left, width, xVelocity, settleConfig)
                settle(commit, xVelocity) {
                    if (commit) {
                        listener?.onSwipeCompleted()
                    } else {
                        // onDragStateChanged(false) is sent only on cancel, after the page has
                        // settled back to 0.
                        listener?.onDragStateChanged(false)
                        listener?.onSwipeCancelled()
                    }
                }
            }
        }
        return true
    }

    private fun startDrag(event: MotionEvent) {
        dragging = true
        downX = event.x
        // This stops ancestor views, such as scroll containers, from taking over the gesture
        // mid-drag.
        parent?.requestDisallowInterceptTouchEvent(true)
        // The tracker is seeded with the event that started the drag, so the release velocity
        // includes the first move.
        velocityTracker = VelocityTracker.obtain().also { it.addMovement(event) }
        listener?.onBackDragStarted()
        listener?.onDragStateChanged(true)
    }

    /**
     * Moves the page by progress of the width; false when there is nothing laid out to reveal.
     */
    fun setExternalBackProgress(progress: Float): Boolean {
        val page = content
        val below = underlay
        // External progress is refused while a settle runs, and whenever any child is missing,
        // unsized or not yet laid out.
        val accepted = settleAnimator == null && shouldAcceptExternalBackProgress(
            swipeEnabled = swipeEnabled,
            contentPresent = page != null,
            underlayPresent = below != null,
            layoutWidth = width,
            layoutHeight = height,
            contentWidth = page?.width ?: 0,
            contentHeight = page?.height ?: 0,
            underlayWidth = below?.width ?: 0,
            underlayHeight = below?.height ?: 0,
            contentDrawn = page?.isLaidOut == true,
            underlayDrawn = below?.isLaidOut == true,
        )
        // For example, progress 0.3 on a width of 1080 moves the page 324px. Out-of-range progress
        // is clamped, and this path does not touch dragging or the listener.
        if (accepted) applyOffset(width * progress.coerceIn(0f, 1f))
        return accepted
    }

    fun finishExternalBackProgress(commit: Boolean, onCommitted: (() -> Unit)? = null) {
        // Velocity 0 makes the duration depend on distance alone; onCommitted runs only after a
        // commit, and nothing is called on cancel.
        settle(commit, 0f) { if (commit) onCommitted?.invoke() }
    }

    private fun settle(commit: Boolean, xVelocity: Float, onEnd: () -> Unit) {
        // A settle always starts from the page's current translation, whether that came from touch
        // or from external progress.
        val start = content?.translationX ?: 0f
        val target = if (commit) width.toFloat() else 0f
        val duration = resolveSwipeBackSettleDurationMs(start.toInt(), width, target.toInt(), settleConfig, xVelocity)
        Log.d(SwipeBackLayoutLogTag, "settle commit=$commit from=$start durationMs=$duration")
        // Cancelling an earlier animator also fires its onAnimationEnd, so that settle's onEnd
        // callback still runs before this one starts.
        settleAnimator?.cancel()
        // When there is no animation, as under reduced-motion config, the page jumps to its target
        // and onEnd runs synchronously.
        if (!shouldAnimateSwipeBackSettle(duration)) {
            applyOffset(target)
            onEnd()
            return
        }
        settleAnimator = ValueAnimator.ofFloat(start, target).apply {
            this.duration = duration
            interpolator = SwipeBackSettleInterpolator
            addUpdateListener { applyOffset(it.animatedValue as Float) }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // The animator is cleared before onEnd, so callbacks can already start a new
                    // drag, new progress or a new settle.
                    settleAnimator = null
                    onEnd()
                }
            })
            start()
        }
    }

    private fun applyOffset(offset: Float) {
        content?.translationX = offset
        // Progress uses this layout's width, while the underlay block below reads the underlay's
        // own width.
        val progress = resolveSwipeBackProgress(offset.toInt(), width)
        underlay?.apply {
            // This creates a parallax offset that shrinks to 0 as progress reaches 1. For example,
            // with an underlay width of 1000, a parallax fraction of 0.3 and progress 0.5,
            // translationX is -150.
            translationX = -width * visualSpec.underlayParallaxFraction * (1f - progress)
            scaleX = lerp(visualSpec.underlayScaleStart, 1f, progress)
            // The underlay scales uniformly; both axes reach 1 together at full progress.
            scaleY = scaleX
            alpha = lerp(visualSpec.underlayAlphaStart, 1f, progress)
        }
    }
}
