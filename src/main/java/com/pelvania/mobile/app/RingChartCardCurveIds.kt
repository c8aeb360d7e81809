/*
 * Maps a list of ring curves to their ids, keeping order and duplicates.
 */
package com.pelvania.mobile.app

internal object RingChartCardCurveIds : (List<RelationshipRingCurve>) -> List<String> {
    override fun invoke(targetCurves: List<RelationshipRingCurve>): List<String> {
        return targetCurves.map(RelationshipRingCurve::curveId)
    }
}
