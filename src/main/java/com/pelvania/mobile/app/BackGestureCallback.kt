/*
 * Turns a swipe flag into a back request: true sends BACK_SWIPE, false sends BACK_BUTTON.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class BackGestureCallback(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>
) : (Boolean) -> Boolean {
    override fun invoke(isSwipe: Boolean): Boolean {
        val reason = if (isSwipe) {
            MobileShellTransitionReason.BACK_SWIPE
        } else {
            MobileShellTransitionReason.BACK_BUTTON
        }
        // Reading value on each call runs the handler held at that moment, not one captured at
        // construction.
        return latestRequestBack.value(reason)
    }
}
