/*
 * Holds one gesture step's pan offset, zoom change and rotation in degrees.
 */
package com.pelvania.mobile.profile

import androidx.compose.ui.geometry.Offset

data class AvatarCropGestureDelta(
    val panChange: Offset,
    val zoomChange: Float,
    val rotationChangeDegrees: Float
)
