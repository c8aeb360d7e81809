/*
 * Stateless helpers for the relationship ring view. They map navigation text and pinch gestures to
 * view levels, check whether a neighbouring period exists, and compute ring geometry. Geometry
 * flows from relationshipRingSafeLayerBand, which splits the radius range into one layer per curve
 * with a SELF and a PARTNER sub-band, into relationshipRingSafeLayerRadius, which places a score
 * inside that sub-band. Out-of-range counts, indices and radii are clamped rather than rejected.
 */
package com.pelvania.mobile.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlin.math.max
import kotlin.math.sin

/**
 * Matching ignores surrounding spaces and case, so " Year " maps to YEAR_MONTH; null or any other
 * text gives null.
 */
fun relationshipRingViewLevelFromNavigation(value: String?): RelationshipRingViewLevel? =
    when (value?.trim()?.lowercase()) {
        "year" -> RelationshipRingViewLevel.YEAR_MONTH
        "month" -> RelationshipRingViewLevel.MONTH_WEEK
        "week" -> RelationshipRingViewLevel.WEEK_DAY
        else -> null
    }

/**
 * Pinching in steps to a coarser level and pinching out to a finer one; each end of the chain
 * stays put instead of wrapping.
 */
fun relationshipRingViewLevelAfterPinch(
    current: RelationshipRingViewLevel,
    pinchIn: Boolean
): RelationshipRingViewLevel = if (pinchIn) {
    when (current) {
        RelationshipRingViewLevel.WEEK_DAY -> RelationshipRingViewLevel.MONTH_WEEK
        RelationshipRingViewLevel.MONTH_WEEK -> RelationshipRingViewLevel.YEAR_MONTH
        RelationshipRingViewLevel.YEAR_MONTH -> RelationshipRingViewLevel.YEAR_MONTH
    }
} else {
    when (current) {
        RelationshipRingViewLevel.YEAR_MONTH -> RelationshipRingViewLevel.MONTH_WEEK
        RelationshipRingViewLevel.MONTH_WEEK -> RelationshipRingViewLevel.WEEK_DAY
        RelationshipRingViewLevel.WEEK_DAY -> RelationshipRingViewLevel.WEEK_DAY
    }
}

fun adjacentRelationshipRingCurve(
    curves: List<RelationshipRingCurve>,
    selectedCurveId: String?,
    navigation: RelationshipRingPeriodDirection
): RelationshipRingCurve? {
    // The first curve with a matching id wins; list order defines previous and next, and a missing
    // id or a step past either end returns null.
    val selectedIndex = curves.indexOfFirst { it.curveId == selectedCurveId }
    if (selectedIndex < 0) return null
    val targetIndex = when (navigation) {
        RelationshipRingPeriodDirection.PREVIOUS -> selectedIndex - 1
        RelationshipRingPeriodDirection.NEXT -> selectedIndex + 1
    }
    return curves.getOrNull(targetIndex)
}

fun relationshipRingCanNavigatePeriod(
    level: RelationshipRingViewLevel,
    navigation: RelationshipRingPeriodDirection,
    yearPeriodKeys: List<String>,
    selectedYearPeriodKey: String?,
    yearCurves: List<RelationshipRingCurve>,
    selectedYearCurveId: String?,
    monthCurves: List<RelationshipRingCurve>,
    selectedMonthCurveId: String?
): Boolean = when (level) {
    RelationshipRingViewLevel.YEAR_MONTH -> {
        // At year level the neighbour comes from yearPeriodKeys and only counts if some year
        // curve's periodStart matches that key on its first four characters.
        val selectedIndex = yearPeriodKeys.indexOf(selectedYearPeriodKey)
        if (selectedIndex < 0) {
            false
        } else {
            val targetKey = when (navigation) {
                RelationshipRingPeriodDirection.PREVIOUS -> yearPeriodKeys.getOrNull(selectedIndex - 1)
                RelationshipRingPeriodDirection.NEXT -> yearPeriodKeys.getOrNull(selectedIndex + 1)
            }
            targetKey != null && yearCurves.any { it.periodStart.take(4) == targetKey }
        }
    }
    // Month level steps among year curves and week level among month curves, both through
    // adjacentRelationshipRingCurve.
    RelationshipRingViewLevel.MONTH_WEEK -> {
        adjacentRelationshipRingCurve(
            curves = yearCurves,
            selectedCurveId = selectedYearCurveId,
            navigation = navigation
        ) != null
    }
    RelationshipRingViewLevel.WEEK_DAY -> {
        adjacentRelationshipRingCurve(
            curves = monthCurves,
            selectedCurveId = selectedMonthCurveId,
            navigation = navigation
        ) != null
    }
}

/**
 * A null side means draw both, in enum order SELF then PARTNER.
 */
fun relationshipRingDrawableSides(side: RelationshipRingSide?): List<RelationshipRingSide> =
    side?.let { listOf(it) } ?: RelationshipRingSide.entries.toList()

/** No dimension uses a vertical symmetry line as the default baseline. */
fun relationshipRingDimensionAngleDegrees(
    dimensionIndex: Int,
    side: RelationshipRingSide,
    dimensionCount: Int = RelationshipRingDimension.entries.size
): Float {
    // With 8 dimensions each segment is 22.5 degrees, so SELF angles run from 101.25 to 258.75,
    // and the half-segment offset keeps every spoke off 90 and 270; PARTNER adds 180, giving
    // 281.25 for index 0.
    val safeDimensionCount = dimensionCount.coerceAtLeast(2)
    val boundedIndex = dimensionIndex.coerceIn(0, safeDimensionCount - 1)
    val segment = 180f / safeDimensionCount
    val selfAngle = 90f + segment / 2f + boundedIndex * segment
    return if (side == RelationshipRingSide.SELF) selfAngle else (selfAngle + 180f) % 360f
}

fun relationshipRingBaseRadius(
    curveIndex: Int,
    curveCount: Int,
    innerRadius: Float,
    outerRadius: Float
): Float {
    val safeInner = innerRadius.coerceAtLeast(0f)
    val safeMax = max(outerRadius, safeInner)
    val safeCount = curveCount.coerceAtLeast(1)
    // A single curve sits midway; otherwise curves spread evenly, so radii 100 to 200 with three
    // curves put index 1 at 150, and an outer radius below the inner one collapses to the inner.
    if (safeCount == 1) return (safeInner + safeMax) / 2f
    val progress = curveIndex.coerceIn(0, safeCount - 1).toFloat() / (safeCount - 1)
    return safeInner + (safeMax - safeInner) * progress
}

fun relationshipRingSafeRadiusWobble(
    curveCount: Int,
    innerRadius: Float,
    outerRadius: Float
): Float {
    val safeInner = innerRadius.coerceAtLeast(0f)
    val safeMax = max(outerRadius, safeInner)
    val safeCount = curveCount.coerceAtLeast(1)
    // Several curves get 82% of half a layer, e.g. radii 100 to 200 with four curves give 12.5 *
    // 0.82 = 10.25; a lone curve gets 10% of the whole span.
    val band = if (safeCount == 1) safeMax - safeInner else (safeMax - safeInner) / (safeCount * 2f)
    val factor = if (safeCount == 1) 0.10f else 0.82f
    return band * factor
}

fun relationshipRingSafeLayerBand(
    curveIndex: Int,
    curveCount: Int,
    side: RelationshipRingSide,
    innerRadius: Float,
    outerRadius: Float,
    clearanceRadius: Float = 0f
): RelationshipRingSafeLayerBand {
    val safeInner = innerRadius.coerceAtLeast(0f)
    val safeMax = max(outerRadius, safeInner)
    val safeCount = curveCount.coerceAtLeast(1)
    val safeIndex = curveIndex.coerceIn(0, safeCount - 1)
    val totalSpan = (safeMax - safeInner) / safeCount
    // Capping caller clearance at a fifth of the layer keeps all clearances under 60% of it, so
    // both sides always keep some span.
    val borderClearance = clearanceRadius.coerceAtLeast(0f).coerceAtMost(totalSpan / 5f)
    val topClearance = max(totalSpan * 0.10f, borderClearance)
    val bottomClearance = max(totalSpan * 0.08f, borderClearance)
    // Edge clearance on both ends of the layer, plus a gap between the two sides.
    val usableSpan = (totalSpan - topClearance * 2f - bottomClearance).coerceAtLeast(0f)
    val sideSpan = usableSpan / 2f
    // Example: radii 100 to 200, two curves, index 0, no clearance: layer 50, top 5, bottom 4,
    // side span 18, so SELF gets 105..123 and PARTNER 127..145.
    val bandStart = safeInner + safeIndex * totalSpan
    val outerStart = bandStart + topClearance
    val innerStart = outerStart + sideSpan + bottomClearance
    // SELF takes the lower-radius sub-band and PARTNER the higher; PARTNER's upper edge, measured
    // back from the layer end, equals innerStart + sideSpan.
    return when (side) {
        RelationshipRingSide.SELF -> RelationshipRingSafeLayerBand(
            minRadius = outerStart,
            maxRadius = outerStart + sideSpan
        )
        RelationshipRingSide.PARTNER -> RelationshipRingSafeLayerBand(
            minRadius = innerStart,
            maxRadius = safeInner + (safeIndex + 1) * totalSpan - topClearance
        )
    }
}

/**
 * Converts the normalized 0..1 score only inside the Safe Layer Band.
 * outwardRadius shifts the result outward; it defaults to zero.
 */
fun relationshipRingSafeLayerRadius(
    normalizedScore: Float,
    band: RelationshipRingSafeLayerBand,
    outwardRadius: Float = 0f
): Float {
    val score = normalizedScore.coerceIn(0f, 1f)
    val bandRadius = band.minRadius + (band.maxRadius - band.minRadius) * score
    // The final clamp keeps the shift inside the band: in 105..123, score 0.5 gives 114, and a
    // shift of 20 is cut back to 123.
    return (bandRadius + outwardRadius).coerceIn(band.minRadius, band.maxRadius)
}

fun relationshipRingOrganicRadiusOffset(
    curveIndex: Int,
    dimensionIndex: Int,
    bandSpan: Float
): Float {
    val safeSpan = bandSpan.coerceAtLeast(0f)
    if (safeSpan == 0f) return 0f
    val phase = curveIndex * 0.73f + dimensionIndex * 1.91f
    // Weights 0.72 and 0.28 sum to 1, so the offset stays within 17% of the span either way and is
    // fixed for given indices; curve 0, dimension 0, span 18 give about 0.84.
    val wave = sin(phase) * 0.72f + sin(phase * 0.47f + 1.4f) * 0.28f
    return wave * safeSpan * 0.17f
}

fun relationshipRingDateFromText(
    value: String?,
    zoneId: ZoneId = ZoneId.systemDefault()
): LocalDate? {
    val text = value?.trim().orEmpty()
    if (text.isEmpty()) return null
    // An offset timestamp is moved into the given zone before taking its date, so the day can
    // differ from the text's date part; otherwise the first ten characters are read as an ISO
    // date, and failure gives null.
    return runCatching {
        OffsetDateTime.parse(text).toInstant().atZone(zoneId).toLocalDate()
    }.getOrNull() ?: runCatching {
        LocalDate.parse(text.take(10))
    }.getOrNull()
}

/**
 * On a Monday this returns today itself.
 */
fun relationshipRingCurrentNaturalWeekStart(today: LocalDate = LocalDate.now()): LocalDate =
    today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
