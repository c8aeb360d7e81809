/*
 * Tap-position handler that ignores the offset, calls the current handler from state and discards
 * its Boolean result.
 */
package com.pelvania.mobile.home

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class HeroTapOffsetHandler(
    private val onHeroTap: State<() -> Boolean>,
) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        onHeroTap.value()
    }
}
