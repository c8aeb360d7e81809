/*
 * Sends a back request with reason BACK_BUTTON to the callback currently held in state, ignoring
 * its result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class MobileAppShellRenderSurface72(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        latestRequestBack.value.invoke(MobileShellTransitionReason.BACK_BUTTON)
    }
}
