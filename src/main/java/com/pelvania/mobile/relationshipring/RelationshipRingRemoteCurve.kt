/*
 * Holds one validated curve from a relationship-ring snapshot. The period level and date range
 * stay private and are exposed only as the range's start and end dates and the level's wire
 * string.
 */
package com.pelvania.mobile.relationshipring

data class RelationshipRingRemoteCurve(
    val curveId: String,
    val periodId: String,
    private val periodLevel: RelationshipRingCurvePeriodLevel,
    private val range: RelationshipRingDateRange,
    val includedProductDays: Int,
    val maturity: RelationshipRingProjectionMaturity,
    val projectionVersion: String,
    val policyVersion: String,
    val baselineSemanticScore: Double,
    val dimensions: List<RelationshipRingRemoteDimension>,
) {
    val periodStart: String
        get() = range.startDate
    val periodEnd: String
        get() = range.endDate
    val periodLevelWireValue: String
        get() = periodLevel.wireValue
}
