/*
 * Creates a new mutable int state starting at 0 on each call.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object CoShootCaptureRecordingTokenFactory : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
