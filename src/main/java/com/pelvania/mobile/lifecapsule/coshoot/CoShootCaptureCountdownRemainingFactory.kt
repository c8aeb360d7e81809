/*
 * Creates a new nullable Int state on each call; it starts at null rather than a number.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CoShootCaptureCountdownRemainingFactory : () -> MutableState<Int?> {
    override fun invoke(): MutableState<Int?> = mutableStateOf<Int?>(value = null)
}
