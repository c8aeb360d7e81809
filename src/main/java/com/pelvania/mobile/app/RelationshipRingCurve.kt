/*
 * One ring: its id, view level, period strings, both people's scores for each dimension, and
 * creation time.
 */
package com.pelvania.mobile.app

data class RelationshipRingCurve(
    val curveId: String,
    val viewLevel: RelationshipRingViewLevel,
    val periodLabel: String,
    val periodStart: String,
    val periodEnd: String,
    val dimensions: List<RelationshipRingDimensionPoint>,
    val createdAt: String,
)
