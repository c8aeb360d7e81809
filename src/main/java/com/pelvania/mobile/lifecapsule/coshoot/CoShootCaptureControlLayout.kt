/*
 * Says which capture utilities sit above or below the shutter, and whether the shutter is
 * centered.
 */
package com.pelvania.mobile.lifecapsule.coshoot

data class CoShootCaptureControlLayout(
    val utilitiesAboveShutter: List<CoShootCaptureUtility>,
    val utilitiesBelowShutter: List<CoShootCaptureUtility>,
    val shutterCentered: Boolean,
)
