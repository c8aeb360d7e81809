/*
 * Passes the gesture-active flag to the callback the State holds at the moment of each call.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.State

internal class SwipeBackGestureActiveHandler(
    private val onSwipeBackGestureActiveChangedState: State<(Boolean) -> Unit>,
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        onSwipeBackGestureActiveChangedState.value(active)
    }
}
