/*
 * Groups rings into three levels: years, months keyed by their year curve's id, and weeks keyed by
 * their month curve's id.
 */
package com.pelvania.mobile.app

data class RelationshipRingCurveSet(
    val yearCurves: List<RelationshipRingCurve> = emptyList(),
    val monthCurvesByYearCurveId: Map<String, List<RelationshipRingCurve>> = emptyMap(),
    val weekCurvesByMonthCurveId: Map<String, List<RelationshipRingCurve>> = emptyMap(),
) {
    /**
     * True if any level holds a curve; a map entry whose list is empty does not count.
     */
    fun hasAnyCurves(): Boolean =
        yearCurves.isNotEmpty() ||
            monthCurvesByYearCurveId.values.any(List<RelationshipRingCurve>::isNotEmpty) ||
            weekCurvesByMonthCurveId.values.any(List<RelationshipRingCurve>::isNotEmpty)

    /**
     * An unknown id gives an empty list rather than null.
     */
    fun monthCurvesFor(yearCurveId: String): List<RelationshipRingCurve> =
        monthCurvesByYearCurveId[yearCurveId].orEmpty()

    fun weekCurvesFor(monthCurveId: String): List<RelationshipRingCurve> =
        weekCurvesByMonthCurveId[monthCurveId].orEmpty()
}
