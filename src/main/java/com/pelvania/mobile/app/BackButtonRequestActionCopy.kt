/*
 * Calls the State's current back-request callback with BACK_BUTTON on each invoke and ignores the
 * Boolean result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class BackButtonRequestActionCopy(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>
) : () -> Unit {
    override fun invoke() {
        latestRequestBack.value(MobileShellTransitionReason.BACK_BUTTON)
    }
}
