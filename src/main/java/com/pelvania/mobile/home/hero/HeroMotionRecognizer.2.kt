package com.pelvania.mobile.home.hero

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Unit of these durations is nanoseconds, for example 200_000_000 ns = 0.2 s.
 */
private const val AccelerometerGapResetNanos = 200_000_000L
private const val AxisX = 0
private const val AxisY = 1
private const val AxisZ = 2
private const val BurstMaxTotalNanos = 1_100_000_000L
private const val BurstMinTotalNanos = 350_000_000L
private const val FutureSampleToleranceNanos = 20_000_000L
/**
 * Standard gravity in m/s². The norm limits below are multiples of it: 0.7 and 1.3 for gravity,
 * 0.8 and 1.2 for quiet raw, and 0.35 and 3.5 for raw motion.
 */
private const val G0 = 9.80665f
private const val GravityMatchMaxAgeNanos = 100_000_000L
private const val GravityMaxNorm = 12.748645f
private const val GravityMinNorm = 6.864655f
private const val GravityRingCapacity = 8
private const val HapticMotionBlockNanos = 180_000_000L
private const val InitialQuietRequiredNanos = 300_000_000L
private const val InvertedEnterStableNanos = 300_000_000L
private const val InvertedEnterY = -0.82f
private const val InvertedExitStableNanos = 150_000_000L
private const val InvertedExitY = -0.65f
private const val LinearLowPassTauSeconds = 0.025
private const val LobeMaxDurationNanos = 220_000_000L
private const val LobeMaxPeakGapNanos = 350_000_000L
private const val LobeMinDurationNanos = 40_000_000L
private const val LobeMinPeakGapNanos = 80_000_000L
private const val LowPassGravityTauSeconds = 0.35
private const val NativeGravityFallbackNanos = 150_000_000L
private const val NativeGravitySelectionNanos = 400_000_000L
private const val NativeGravityWarmSampleCount = 3
/**
 * Long.MIN_VALUE sorts below every real timestamp.
 */
private const val NoEpoch = Long.MIN_VALUE
private const val NoTimestamp = Long.MIN_VALUE
private const val PeakAxisDominance = 0.65f
private const val QuietAfterAbnormalMotionNanos = 700_000_000L
private const val QuietAfterGestureNanos = 400_000_000L
private const val QuietAfterInputBlockNanos = 400_000_000L
private const val QuietAfterRejectedNanos = 400_000_000L
private const val QuietLinearMaxNorm = 2.0f
private const val QuietRawMaxNorm = 11.767981f
private const val QuietRawMinNorm = 7.84532f
private const val RawMotionMaxNorm = 34.323277f
private const val RawMotionMinNorm = 3.4323275f
private const val RequiredLobes = 4
private const val SamplingRequestNanos = 20_000_000L
private const val ShakeHighThreshold = 6.5f
private const val ShakeLowThreshold = 2.5f
private const val StaleSampleMaxAgeNanos = 150_000_000L
private const val TapMotionBlockNanos = 250_000_000L
private const val WarmupNanos = 500_000_000L

/**
 * Converted to radians once, so it can be compared directly with angleBetweenNormalized.
 */
internal val NativeDirectionMaxRadians = Math.toRadians(25.0)

/**
 * Rejects NaN and infinite components before they reach the norm or the filters.
 */
internal fun validSampleVector(x: Float, y: Float, z: Float): Boolean =
    x.isFinite() && y.isFinite() && z.isFinite()

internal fun norm(x: Float, y: Float, z: Float): Float = sqrt(x * x + y * y + z * z)

/** 绝对值最大的轴；相等时依次偏向 X、Y。 */
internal fun dominantAxis(x: Float, y: Float, z: Float): Int {
    val absX = abs(x)
    val absY = abs(y)
    val absZ = abs(z)
    return when {
        absX >= absY && absX >= absZ -> AxisX
        absY >= absZ -> AxisY
        else -> AxisZ
    }
}

/** 已归一化基准向量与 (x, y, z) 的夹角（弧度）；向量长度无效时返回正无穷。 */
internal fun angleBetweenNormalized(
    baselineX: Float,
    baselineY: Float,
    baselineZ: Float,
    x: Float,
    y: Float,
    z: Float,
): Double {
    val norm = norm(x, y, z)
    // Guards division by zero. Infinity fails any maximum-angle check.
    if (norm <= 0f || !norm.isFinite()) return Double.POSITIVE_INFINITY
    val dot = baselineX * (x / norm) + baselineY * (y / norm) + baselineZ * (z / norm)
    // Rounding can push the dot product slightly past ±1, where acos would return NaN.
    return acos(dot.coerceIn(-1f, 1f).toDouble())
}

/**
 * Negative spans count as zero, for example -5 ns gives 0.0 s.
 */
internal fun nanosToSeconds(nanos: Long): Double = nanos.coerceAtLeast(0L) / 1_000_000_000.0

internal fun axisValue(axis: Int, x: Float, y: Float, z: Float): Float =
    when (axis) {
        AxisX -> x
        AxisY -> y
        else -> z
    }

private fun isInRange(value: Float, minimum: Float, maximum: Float): Boolean =
    value >= minimum && value <= maximum

private fun isInRange(value: Long, minimum: Long, maximum: Long): Boolean =
    value >= minimum && value <= maximum

/**
 * Alpha weights the previous value. For example, previous 10, current 0, alpha 0.8, inverse 0.2
 * gives 8.
 */
internal fun mixLowPass(previous: Float, current: Float, alpha: Double, inverseAlpha: Double): Float =
    (previous * alpha + current * inverseAlpha).toFloat()

/** 零视为正向。 */
internal fun Float.sign(): Int = if (this >= 0f) 1 else -1
