package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class BackButtonAction(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>
) : () -> Unit {
    override fun invoke() {
        // The Boolean result of the back request is discarded here.
        latestRequestBack.value(MobileShellTransitionReason.BACK_BUTTON)
    }
}
