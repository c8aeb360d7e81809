package com.pelvania.mobile.app

import androidx.compose.ui.geometry.Offset

/**
 * Layout values for the ring chart; horizontal and vertical scale are separate fields, so they can
 * differ.
 */
internal data class RelationshipRingChartGeometry(
    val center: Offset,
    val innerRadius: Float,
    val outerRadius: Float,
    val labelRadius: Float,
    val horizontalScale: Float,
    val verticalScale: Float,
)
