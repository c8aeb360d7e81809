/*
 * Groups the hero stage height, figure size and vertical figure offset as Dp values.
 */
package com.pelvania.mobile.home

import androidx.compose.ui.unit.Dp

internal data class HomeFixedViewportLayout private constructor(
    val heroStageHeight: Dp,
    val heroFigureSize: Dp,
    val heroFigureOffsetY: Dp,
)
