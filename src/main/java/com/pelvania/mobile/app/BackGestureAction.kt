/*
 * Maps a back event to a request reason and returns the Boolean from the current back lambda.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class BackGestureAction(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>,
) : (Boolean) -> Boolean {
    override fun invoke(fromSwipe: Boolean): Boolean {
        // A true flag gives BACK_SWIPE, and a false flag gives BACK_BUTTON.
        return latestRequestBack.value.invoke(
            if (fromSwipe) MobileShellTransitionReason.BACK_SWIPE else MobileShellTransitionReason.BACK_BUTTON
        )
    }
}
