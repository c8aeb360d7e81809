/*
 * Creates a new Float state on each call, starting at a ratio of 1f.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CoShootCaptureZoomRatioFactory : () -> MutableState<Float> {
    override fun invoke(): MutableState<Float> = mutableStateOf(1f)
}
