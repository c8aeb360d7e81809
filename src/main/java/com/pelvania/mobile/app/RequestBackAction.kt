/*
 * Sends a BACK_BUTTON request to the latest back handler and discards its Boolean result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class RequestBackAction(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>
) : () -> Unit {
    override fun invoke() {
        latestRequestBack.value(MobileShellTransitionReason.BACK_BUTTON)
    }
}
