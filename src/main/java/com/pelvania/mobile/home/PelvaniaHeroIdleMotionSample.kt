/*
 * Holds one sample of hero idle motion: offsets, scale, rotation and hover amount.
 */
package com.pelvania.mobile.home

import androidx.compose.ui.unit.Dp

internal data class PelvaniaHeroIdleMotionSample(
    val offsetX: Dp,
    val offsetY: Dp,
    val scaleX: Float,
    val scaleY: Float,
    val rotationZ: Float,
    val hoverAmount: Float,
)
