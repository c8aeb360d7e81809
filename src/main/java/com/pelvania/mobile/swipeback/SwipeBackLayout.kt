package com.pelvania.mobile.swipeback

import android.content.Context
import android.view.View
import android.view.animation.PathInterpolator
import kotlin.math.abs
import kotlin.math.roundToLong

private const val SwipeBackLayoutLogTag = "PelvaniaSwipeBack"
private const val SWIPE_BACK_DEFAULT_MIN_FLING_VELOCITY = 900f
private const val SWIPE_BACK_DEFAULT_MIN_SETTLE_DURATION_MS = 100L
private const val SWIPE_BACK_DEFAULT_MAX_SETTLE_DURATION_MS = 280L
private const val SWIPE_BACK_SETTLE_FULL_DISTANCE_FRACTION = 0.70f
private const val SWIPE_BACK_MAX_VELOCITY_DURATION_REDUCTION = 0.45f
private const val SWIPE_BACK_DEFAULT_SHADOW_WIDTH_DP = 28
private const val SWIPE_BACK_DEFAULT_EDGE_SIZE_DP = 24

private const val SWIPE_BACK_MIN_EDGE_SIZE_DP = 16

/**
 * The pixel result truncates toward zero.
 */
internal fun Context.dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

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
    if (width <= 0) {
        return false
    }
    val minFlingVelocity = config.minFlingVelocityPxPerSecond.coerceAtLeast(0f)
    // Velocity is checked before position. A negative minimum counts as 0, so any velocity of zero
    // or more then commits.
    return when {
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
    if (reducedMotion) {
        return baseConfig.copy(minSettleDurationMs = 0L, maxSettleDurationMs = 0L)
    }
    // Exit duration is capped at 280 ms, and the maximum never drops below it. For example, enter
    // 300 and exit 150 give a range of 150..280.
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
    val minimumDuration = config.minSettleDurationMs.coerceAtLeast(0L)
    val maximumDuration = config.maxSettleDurationMs.coerceAtLeast(minimumDuration)
    // Zero width or equal bounds return the minimum directly. Reduced motion therefore yields 0,
    // which means no animation.
    if (width <= 0 || maximumDuration == minimumDuration) {
        return minimumDuration
    }
    // 70% of the width already counts as full distance. For example, width 1000, bounds 100..280
    // and distance 350 give fraction 0.5, so the base is 190 ms.
    val distanceFraction = (abs(targetLeft - left).toFloat() / width / SWIPE_BACK_SETTLE_FULL_DISTANCE_FRACTION)
        .coerceIn(0f, 1f)
    val baseDuration = minimumDuration + (maximumDuration - minimumDuration) * distanceFraction
    // Velocity that is NaN or infinite counts as 0, so it cannot corrupt the duration.
    val speed = if (xVelocity.isFinite()) abs(xVelocity) else 0f
    // Speeds at or below the minimum fling velocity leave the duration unchanged. At twice that
    // speed it is cut by 45%, for example 100 + 90 × 0.55 ≈ 150 ms.
    val liftScale = (speed / config.minFlingVelocityPxPerSecond.coerceAtLeast(1f) - 1f).coerceIn(0f, 1f)
    val boundedDuration = minimumDuration + (baseDuration - minimumDuration) *
        (1f - SWIPE_BACK_MAX_VELOCITY_DURATION_REDUCTION * liftScale)
    return boundedDuration.roundToLong().coerceIn(minimumDuration, maximumDuration)
}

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
 * The fraction is clamped, so the result always stays between start and end.
 */
internal fun lerp(start: Float, end: Float, fraction: Float): Float =
    start + ((end - start) * fraction.coerceIn(0f, 1f))
