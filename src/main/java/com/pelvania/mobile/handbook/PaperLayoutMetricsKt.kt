/*
 * Turns measured text metrics and page size into ruled-paper geometry, then converts a pixel line
 * pitch to sp. Negative baseline, clearance and content height are clamped to zero, and the slot
 * count never drops below one.
 */
@file:JvmName("PaperLayoutMetricsKt")

package com.pelvania.mobile.handbook

import kotlin.math.floor
import kotlin.math.max

internal fun calculatePaperLayoutMetrics(
  measuredBaselinePx: Float,
  measuredLineBottomPx: Float,
  availableHeightPx: Float,
  topInsetPx: Float,
  bottomInsetPx: Float,
  clearancePx: Float,
): PaperLayoutMetrics {
  val baselinePx = measuredBaselinePx.coerceAtLeast(0f)
  val lineBottomPx = max(measuredLineBottomPx, baselinePx)
  val safeClearancePx = clearancePx.coerceAtLeast(0f)
  val measuredPitchBottomPx = lineBottomPx + safeClearancePx
  val linePitchPx = max(measuredPitchBottomPx, baselinePx + safeClearancePx)
  val contentHeightPx = (availableHeightPx - topInsetPx - bottomInsetPx).coerceAtLeast(0f)
  val safePitchPx = linePitchPx.coerceAtLeast(1f)
  // The first line needs a full pitch-bottom of height, and each further line adds one pitch. E.g.
  // baseline 16, bottom 20, clearance 4, content 96: floor((96 - 24) / 24) + 1 = 4 slots.
  val availableLineSlots = if (contentHeightPx < measuredPitchBottomPx) {
    1
  } else {
    (floor((contentHeightPx - measuredPitchBottomPx) / safePitchPx).toInt() + 1).coerceAtLeast(1)
  }
  return PaperLayoutMetrics(
    linePitchPx = linePitchPx,
    baselineOffsetPx = baselinePx,
    ruleOffsetPx = measuredPitchBottomPx,
    ruleClearancePx = safeClearancePx,
    firstBaselinePx = topInsetPx + baselinePx,
    availableLineSlots = availableLineSlots,
  )
}

internal fun paperLineHeightSp(
  linePitchPx: Float,
  density: Float,
  fontScale: Float,
): Float {
  // E.g. 48 px at density 2 and font scale 1.2 gives 20 sp. Non-finite or non-positive factors
  // count as 1.
  val safeDensity = density.takeIf { it.isFinite() && it > 0f } ?: 1f
  val safeFontScale = fontScale.takeIf { it.isFinite() && it > 0f } ?: 1f
  return (linePitchPx / safeDensity / safeFontScale).coerceAtLeast(1f)
}
