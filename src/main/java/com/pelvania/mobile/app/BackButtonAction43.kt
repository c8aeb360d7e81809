/*
 * Turns a no-argument click into a back request tagged BACK_BUTTON.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class BackButtonAction43(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The lambda is read at call time, and its Boolean result is dropped.
        latestRequestBack.value.invoke(MobileShellTransitionReason.BACK_BUTTON)
    }
}
