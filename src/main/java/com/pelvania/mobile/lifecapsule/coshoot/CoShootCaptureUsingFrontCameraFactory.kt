/*
 * Creates a new Boolean state on each call, starting false, so the front-camera flag begins off.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CoShootCaptureUsingFrontCameraFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
