package com.pelvania.mobile.app

import androidx.compose.ui.geometry.Offset

/**
 * File-private, so only code in this file can build or read it.
 */
private data class RingDrawablePoint(
    val dimension: RelationshipRingDimension,
    val side: RelationshipRingSide,
    val baseRadius: Float,
    val radiusOffset: Float,
    val minRadius: Float,
    val maxRadius: Float,
    val position: Offset,
)
