/*
 * Holds ruled-paper line geometry and places a measured line so that its bottom ends clearance
 * pixels above the rule.
 */
package com.pelvania.mobile.handbook

import kotlin.math.max

internal data class PaperLayoutMetrics(
  val linePitchPx: Float,
  val baselineOffsetPx: Float,
  val ruleOffsetPx: Float,
  val ruleClearancePx: Float,
  val firstBaselinePx: Float,
  val availableLineSlots: Int,
) {
  fun baselineOffsetFor(
    measuredBaselinePx: Float,
    measuredLineBottomPx: Float,
  ): Float {
    val topPx = measuredBaselinePx.coerceAtLeast(0f)
    val bottomPx = max(measuredLineBottomPx, topPx)
    // E.g. rule 24, clearance 4, baseline 16, bottom 20: 24 - 4 - 4 = 16.
    return ruleOffsetPx - ruleClearancePx - (bottomPx - topPx)
  }
}
