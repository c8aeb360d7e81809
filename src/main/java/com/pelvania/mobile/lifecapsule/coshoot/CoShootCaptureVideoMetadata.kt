/*
 * Immutable record of a captured video's width, height and rotation degrees.
 */
package com.pelvania.mobile.lifecapsule.coshoot

data class CoShootCaptureVideoMetadata(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
)
