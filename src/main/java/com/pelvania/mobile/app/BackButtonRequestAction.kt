/*
 * Requests a back transition with reason BACK_BUTTON through the State's current callback and
 * discards the Boolean it returns.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class BackButtonRequestAction(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>
) : () -> Unit {
    override fun invoke() {
        latestRequestBack.value(MobileShellTransitionReason.BACK_BUTTON)
    }
}
