/*
 * Maps a Boolean swipe flag to BACK_SWIPE or BACK_BUTTON and returns the current back handler's
 * result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class BackGestureRouteCallback(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>
) : (Boolean) -> Boolean {
    override fun invoke(isSwipe: Boolean): Boolean {
        val reason = if (isSwipe) {
            MobileShellTransitionReason.BACK_SWIPE
        } else {
            MobileShellTransitionReason.BACK_BUTTON
        }
        // The handler is looked up through State on every call, so later replacements take effect.
        return latestRequestBack.value(reason)
    }
}
