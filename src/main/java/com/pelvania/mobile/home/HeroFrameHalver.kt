/*
 * Reads the shared frame counter and returns half of it using integer division, so 7 yields 3.
 */
package com.pelvania.mobile.home

import androidx.compose.runtime.MutableIntState

internal class HeroFrameHalver(
    private val frameState: MutableIntState,
) : () -> Int {
    override fun invoke(): Int = frameState.intValue / 2
}
