package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class BackButtonRequest(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>,
) : () -> Unit {
    /**
     * Calls the newest back handler; its Boolean result is dropped.
     */
    override fun invoke() {
        latestRequestBack.value(MobileShellTransitionReason.BACK_BUTTON)
    }
}
