package com.pelvania.mobile.relationshipring

import com.pelvania.mobile.app.RelationshipRingCurve
import com.pelvania.mobile.app.RelationshipRingCurveSet
import com.pelvania.mobile.app.RelationshipRingDimension
import com.pelvania.mobile.app.RelationshipRingDimensionPoint
import com.pelvania.mobile.app.RelationshipRingPersonValue
import com.pelvania.mobile.app.RelationshipRingViewLevel
import com.pelvania.mobile.json.SimpleJsonObject
import java.time.LocalDate
import java.time.format.DateTimeParseException

/** Contract order of the curve dimensions: the ring's own dimension order. */
internal val RelationshipRingDimensionOrder: List<String> = RelationshipRingDimension.entries.map { it.analyticsKey }

data class RelationshipRingDateRange(
    val startDate: String,
    val endDate: String,
)

/** A year shows its months, a month its weeks, a week its days. */
internal fun expectedChildCurvePeriodLevel(viewLevel: RelationshipRingRemoteViewLevel): RelationshipRingCurvePeriodLevel =
    when (viewLevel) {
        RelationshipRingRemoteViewLevel.YEAR -> RelationshipRingCurvePeriodLevel.MONTH
        RelationshipRingRemoteViewLevel.MONTH -> RelationshipRingCurvePeriodLevel.WEEK
        RelationshipRingRemoteViewLevel.WEEK -> RelationshipRingCurvePeriodLevel.DAY
    }

internal fun requireRelationshipRingIdentifier(value: String, field: String): String {
    require(value.isNotEmpty() && value == value.trim() && value.length <= 128) {
        "relationship-ring $field is invalid"
    }
    return value
}

internal fun requireRelationshipRingDate(value: String, field: String): String {
    try {
        LocalDate.parse(value)
    } catch (error: DateTimeParseException) {
        throw IllegalArgumentException("relationship-ring $field must be an ISO date", error)
    }
    return value
}

internal fun requirePrivateBandScore(band: String, normalizedScore: Double) {
    require(band.isNotBlank() && normalizedScore in 0.0..1.0) { "relationship-ring band is invalid" }
}

internal fun SimpleJsonObject.requireOnlyKeys(vararg allowed: String) {
    val extra = keys() - allowed.toSet()
    require(extra.isEmpty()) { "relationship-ring unexpected fields: $extra" }
}

internal fun SimpleJsonObject.requireStringEquals(key: String, expected: String) {
    require(requiredString(key) == expected) { "relationship-ring $key must be $expected" }
}

internal fun SimpleJsonObject.requiredNonEmptyString(key: String): String =
    requiredString(key).also { require(it.isNotEmpty()) { "relationship-ring $key must not be empty" } }

internal fun SimpleJsonObject.requiredIdentifier(key: String): String =
    requireRelationshipRingIdentifier(requiredString(key), key)

internal fun SimpleJsonObject.requiredDate(key: String): String = requireRelationshipRingDate(requiredString(key), key)

internal fun SimpleJsonObject.requiredNumber(key: String): Double = requiredDouble(key)

internal fun SimpleJsonObject.requiredObject(key: String): SimpleJsonObject =
    obj(key) ?: throw IllegalArgumentException("relationship-ring $key must be an object")

internal fun SimpleJsonObject.requiredObjectList(key: String): List<SimpleJsonObject> {
    require(array(key) != null) { "relationship-ring $key must be an array" }
    return objectList(key)
}

/**
 * The snapshot's curves are the children of its view level and sit under its anchor period; the
 * viewer's own values are person A.
 */
internal fun RelationshipRingSnapshot.toRelationshipRingCurveSet(
    @Suppress("UNUSED_PARAMETER") accountId: String?,
): RelationshipRingCurveSet {
    val level = when (viewLevel) {
        RelationshipRingRemoteViewLevel.YEAR -> RelationshipRingViewLevel.YEAR_MONTH
        RelationshipRingRemoteViewLevel.MONTH -> RelationshipRingViewLevel.MONTH_WEEK
        RelationshipRingRemoteViewLevel.WEEK -> RelationshipRingViewLevel.WEEK_DAY
    }
    val mapped = curves.map { curve ->
        RelationshipRingCurve(
            curveId = curve.curveId,
            viewLevel = level,
            periodLabel = curve.periodId,
            periodStart = curve.periodStart,
            periodEnd = curve.periodEnd,
            dimensions = curve.dimensions.mapNotNull { dimension ->
                RelationshipRingDimension.entries.firstOrNull { it.analyticsKey == dimension.key }?.let {
                    RelationshipRingDimensionPoint(it, dimension.self.toPersonValue(), dimension.partner.toPersonValue())
                }
            },
            createdAt = curve.periodEnd,
        )
    }
    return when (viewLevel) {
        RelationshipRingRemoteViewLevel.YEAR -> RelationshipRingCurveSet(yearCurves = mapped)
        RelationshipRingRemoteViewLevel.MONTH -> RelationshipRingCurveSet(monthCurvesByYearCurveId = mapOf(anchor.periodId to mapped))
        RelationshipRingRemoteViewLevel.WEEK -> RelationshipRingCurveSet(weekCurvesByMonthCurveId = mapOf(anchor.periodId to mapped))
    }
}

private fun RelationshipRingSemanticValue.toPersonValue() = RelationshipRingPersonValue(
    rawValue = value ?: 0,
    normalizedScore = normalizedScore.toFloat(),
    displayText = value?.toString() ?: band.orEmpty(),
)
