/*
 * Stores crop scale, x/y offset and rotation, defaulting to scale 1 with no shift or rotation.
 */
package com.pelvania.mobile.profile

data class AvatarCropTransform(
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val rotationDegrees: Float = 0f
)
