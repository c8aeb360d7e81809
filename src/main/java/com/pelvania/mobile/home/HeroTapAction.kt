/*
 * Tap action that reads the current handler from state at call time and returns its result.
 */
package com.pelvania.mobile.home

import androidx.compose.runtime.State

internal class HeroTapAction(
    private val onHeroTap: State<() -> Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean = onHeroTap.value.invoke()
}
