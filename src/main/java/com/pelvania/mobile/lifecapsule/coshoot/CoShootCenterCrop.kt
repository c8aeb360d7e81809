/*
 * Immutable crop mapping holding destination size, scale, source region size and offset, and the
 * original source size.
 */
package com.pelvania.mobile.lifecapsule.coshoot

data class CoShootCenterCrop(
    val destinationWidth: Float,
    val destinationHeight: Float,
    val scale: Float,
    val sourceWidth: Float,
    val sourceHeight: Float,
    val sourceOffsetX: Float,
    val sourceOffsetY: Float,
    val originalSourceWidth: Float,
    val originalSourceHeight: Float,
)
