package com.pelvania.mobile.app

import androidx.compose.ui.geometry.Offset

/**
 * One side's value of one dimension placed on a ring: its band bounds and its canvas position.
 */
internal data class RingDrawablePoint(
    val dimension: RelationshipRingDimension,
    val side: RelationshipRingSide,
    val baseRadius: Float,
    val radiusOffset: Float,
    val minRadius: Float,
    val maxRadius: Float,
    val position: Offset,
)
